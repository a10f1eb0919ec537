/*
 * Shows a full-screen overlay that fades out and removes itself, and lets a user drag it off from
 * its last guide page. Once the activity exists, startSplashAnimation installs this fragment as
 * the view's touch and intercept listener and starts a delayed fade whose end or cancel calls
 * finishSplash. Touches pass through onInterceptTouch, which on page 3 tracks a leftward drag
 * through the shared downX, swiped and animating fields, moves the view with it, and on release
 * hands off to settleSwipe. A drag that goes far enough slides the view out, records that the
 * guide was shown, and removes the fragment.
 */
package com.ixmenia.overlay;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.PagerIndicator;
import com.solbetec.widget.intercepttouch.InterceptTouchFrameLayout;
import com.solbetec.widget.intercepttouch.OnInterceptTouchListener;

public class SplashFragment
		extends Fragment
		implements View.OnTouchListener, DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>, OnInterceptTouchListener {
	private FlexibleAdapter adapter = null;
	/**
	 * Set while a translation animation runs, during which onInterceptTouch swallows every touch.
	 */
	private boolean animating = false;
	/**
	 * Becomes true once a drag on the last page moves left of its starting point; only then does
	 * the view follow the finger.
	 */
	private boolean swiped = false;
	/**
	 * Last position reported by onItemChanged; only page 3 enables the drag.
	 */
	private int currentPosition = 0;
	private PagerIndicator pagerIndicator;
	/**
	 * Float.MAX_VALUE means no start point is recorded; settleSwipe resets it to this after each
	 * gesture.
	 */
	private float downX = Float.MAX_VALUE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(com.ixmenia.ixmenia.R.layout.start, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreateView because it needs getView, which is set only after
		// onCreateView returns.
		startSplashAnimation();
	}

	private void finishSplash() {
		// The fade can end after the fragment has been detached; with no activity there is nothing
		// to restore or remove.
		if (getActivity() == null) {
			return;
		}
		// Restores normal system UI visibility before the overlay disappears.
		getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	private void startSplashAnimation() {
		InterceptTouchFrameLayout view = (InterceptTouchFrameLayout) getView();
		view.setOnInterceptTouchListener(this);
		view.setOnTouchListener(this);

		getView().setBackgroundResource(com.ixmenia.ixmenia.R.mipmap.splash_bg);
		// The view stays fully opaque for 2000 ms, then fades to transparent over 500 ms.
		ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", new float[]{1.0f, 0.0f});

		anim.setDuration(500);
		anim.setStartDelay(2000);
		anim.start();
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				finishSplash();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				finishSplash();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	private void saveGuideShown() {
		// Stores the flag with commit, which writes synchronously before the fragment is removed.
		SharedPreferences sp = getActivity().getSharedPreferences("start", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("guidshown", 1);
		editor.commit();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE: {
				// A move arriving with no recorded down takes its own position as the start point
				// instead.
				if (downX < Float.MAX_VALUE) {
					if (swiped) {
						getView().setTranslationX(event.getRawX() - downX);
					}
				} else {
					downX = event.getRawX();
				}
			}

			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				settleSwipe();
				break;
		}
		// Returning true consumes every event, so touches reaching the overlay go nowhere else.
		return true;
	}

	// Dismisses the guide when swiped past a fifth of the screen width, otherwise snaps back.
	private void settleSwipe() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		downX = Float.MAX_VALUE;
		swiped = false;
		// A gesture that never moved the view needs no settling.
		if (getView().getTranslationX() != 0.0f) {
			float translation = getView().getTranslationX();

			// The threshold uses integer division: on a 1080-pixel-wide screen it is 216, so a
			// drag of -300 slides out to -1080 while -150 springs back to 0 over 300 ms.
			if (Math.abs(translation) > dm.widthPixels / 5) {
				animateTranslation(translation, translation > 0 ? dm.widthPixels : -dm.widthPixels);
			} else {
				ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "translationX", new float[]{translation, 0.0f});

				anim.setDuration(300);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						animating = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animating = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						animating = false;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});

				anim.start();
			}

		}
	}

	/**
	 * Slides the view horizontally from first to last over 300 ms; whether the slide ends or is
	 * cancelled, the guide is marked shown and the overlay is removed.
	 */
	public void animateTranslation(float first, float last) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "translationX", new float[]{first, last});

		anim.setDuration(300);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				saveGuideShown();
				finishSplash();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				animating = false;
				saveGuideShown();
				finishSplash();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		anim.start();
	}

	@Override
	public void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {

		currentPosition = adapterPosition;
		pagerIndicator.setSelectedIndex(adapterPosition);
	}

	// Only on the last guide page a leftward swipe is taken over to drag the whole view away;
	// while an animation runs all touches are intercepted.
	@Override
	public boolean onInterceptTouch(ViewGroup viewGroup, MotionEvent event) {

		// Position 3 is the only page on which touches are examined; on other pages children
		// receive all events.
		if (currentPosition == 3) {
			if (!animating) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getRawX();
						break;
					case MotionEvent.ACTION_MOVE: {
						if (downX < Float.MAX_VALUE) {
							// Any move left of the start sets swiped, and it stays set until
							// settleSwipe, so moving back right afterwards still drags the view.
							if (event.getRawX() < downX) {
								if (!swiped)
									swiped = true;
							}
							if (swiped) {
								getView().setTranslationX(event.getRawX() - downX);
							}
						} else {
							downX = event.getRawX();
						}
					}

					break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						settleSwipe();
						break;
				}
				// Returning swiped lets children handle taps and rightward moves until a leftward
				// drag begins, after which the rest of the gesture is taken from them.
				return swiped;
			}
			return true;
		}

		return false;
	}
}
