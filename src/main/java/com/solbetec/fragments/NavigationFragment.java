/*
 * Keeps a stack of fragment entries, showing the top one in a foreground layer above a background
 * layer that holds the entry below it. Fragments are found by tag in getCurrentManager and are
 * rebuilt by reflection when missing; swapLayers trades the two layer references instead of moving
 * fragments. A push slides the new layer in through animateRestore, and a pop slides it out
 * through animatePop before removeAbove trims the list; transitioning blocks new calls while
 * either runs. A left-edge drag starts in onInterceptTouch and is finished in onTouch, and
 * onSaveInstanceState with onActivityCreated completes any transition cut off by recreation.
 */
package com.solbetec.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solbetec.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.intercepttouch.InterceptTouchFrameLayout;
import com.solbetec.widget.intercepttouch.OnInterceptTouchListener;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends Fragment implements View.OnTouchListener, OnInterceptTouchListener {



	/**
	 * Runs after a push, pop or setStack finishes; for animated ones it runs from the animator's
	 * end callback.
	 */
	public interface CompletionListener {
		public void onComplete();
	}
	/* Drag and gesture stuff */
	private int dragDirection = 0; // 0 = none, 1 = horizontal, 2 = vertical
	public boolean moving = false; // true while the foreground layer is displaced by a drag or animation
	private boolean transitioning = false; // true while a push/pop animation runs
	public boolean dragBackEnabled = true; // false = disable drag events
	/**
	 * Float.MAX_VALUE means no gesture is being tracked; resetTracking and onCreateView put it
	 * back.
	 */
	private float downX = Float.MAX_VALUE, downY = Float.MAX_VALUE; // initial location of ACTION_DOWN
	/**
	 * Kept as fields because the update listeners read them on every frame; each animation sets
	 * both before it starts.
	 */
	private float startOffset = 0, endOffset = 0; // animation start and end offsets
	/**
	 * Read by animatePop's callbacks and saved in the instance state, so onActivityCreated can
	 * finish a pop that was cut off.
	 */
	private int popPosition = -1; // the position we will pop to (-1 = just replace top)
	private int animationStyle = 1; // animation style read from the arguments
	private VelocityTracker velocityTracker = null; // used to calculate velocity

	// Stack of our various fragments we are managing
	public ArrayList<FragmentEntry> fragmentStack = null;
	private FrameLayout foregroundLayer = null; // layer holding the top fragment
	private FrameLayout backgroundLayer = null; // layer holding the fragment below the top
	private ImageView leftShadow = null;
	/**
	 * Its black alpha dims what lies beneath as the foreground layer slides away.
	 */
	private View maskView = null;

	/**
	 * Clamps offset to [0, foreground width] and moves the foreground layer by that amount. The
	 * background layer follows with parallax from -width to 0. The mask alpha falls linearly from
	 * 102 to 0. Example: foreground 900, width 300, offset 450 gives alpha (0.2*255+0.5) = 51 and
	 * a background at -300 + 0.5*300 = -150.
	 */
	private void translateContent(float offset, float width) {
		
		int displayWidth = foregroundLayer.getWidth();

		if (offset > displayWidth) {
			offset = displayWidth;
		}
		if (offset < 0) {
			offset = 0;
		}
		foregroundLayer.setTranslationX(offset);
		// Keeps the shadow's right edge on the foreground layer's left edge.
		leftShadow.setTranslationX(offset - leftShadow.getWidth());
		maskView.setBackgroundColor(Color
				.argb((int) ((0.4f - 0.4f * offset / displayWidth) * 255 + 0.5),
						0, 0, 0));

		backgroundLayer.setTranslationX(-width + offset / displayWidth * width);
	}

	/**
	 * Slides the foreground layer from its current translation back to 0 over 300 ms. This
	 * finishes a push or cancels a drag, and the top entry gets pre-show/shown callbacks while the
	 * entry below it gets pre-hide/hidden.
	 */
	private void animateRestore(float width, final CompletionListener listener) {
		startOffset = foregroundLayer.getTranslationX();
		endOffset = 0;
		transitioning = true;

		final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float pct = (Float) animation.getAnimatedValue();
				// Linear step between the saved offsets, rounded to whole pixels; start 900, end
				// 0, pct 0.25 gives 675.
				int offset = (int) (startOffset + pct
						* (endOffset - startOffset) + 0.5f);
				translateContent(offset, width);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				Fragment top = null, bottom = null;
				if (fragmentStack.size() > 0) {
					top = getCurrentManager().findFragmentByTag(
							fragmentStack.get(fragmentStack.size() - 1).tag);
				}
				if (top != null && top instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) top).onPreShow();
				}
				if (fragmentStack.size() > 1) {
					bottom = getCurrentManager().findFragmentByTag(
							fragmentStack.get(fragmentStack.size() - 2).tag);
				}
				if (bottom != null
						&& bottom instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) bottom).onPreHide();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener runs while transitioning is still true, so a push, pop or setStack
				// made from onComplete returns early.
				if (listener != null) {
					listener.onComplete();
				}
				moving = false;
				transitioning = false;
				Fragment top = null, bottom = null;
				if (fragmentStack.size() > 0) {
					top = getCurrentManager().findFragmentByTag(
							fragmentStack.get(fragmentStack.size() - 1).tag);
				}
				if (top != null && top instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) top).onShown();
				}
				if (fragmentStack.size() > 1) {
					bottom = getCurrentManager().findFragmentByTag(
							fragmentStack.get(fragmentStack.size() - 2).tag);
				}
				if (bottom != null
						&& bottom instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) bottom).onHidden();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// On cancel only the flags are cleared; neither the listener nor the shown/hidden
				// callbacks run.
				moving = false;
				transitioning = false;
			}
		});
		// A layer starting at full width (a push) begins after a 200 ms delay, while a release in
		// the middle of a drag animates at once.
		if (startOffset == foregroundLayer.getWidth()) {
			foregroundLayer.postDelayed(new Runnable() {
				@Override
				public void run() {
					animator.start();
				}
			}, 200);
		} else {
			animator.start();
		}
	}

	/**
	 * Puts the fragment at posToShow into the background layer so it can be seen under the sliding
	 * foreground. Only positions below the top entry are accepted. The fragment is looked up by
	 * tag and otherwise created from the stored class name, and it gets the stored arguments only
	 * when that bundle is non-empty. A fragment already in the background layer is left where it
	 * is.
	 */
	private void prepareBackground(int posToShow) {
		if (posToShow >= 0 && posToShow < fragmentStack.size() - 1) {
			FragmentManager fm = getCurrentManager();
			FragmentEntry entry = fragmentStack.get(posToShow);
			Fragment f = fm.findFragmentByTag(entry.tag);
			if (f == null) {
				try {

					Class<?> fragmentClass = Class.forName(entry.className);
					// Needs a public no-argument constructor; if creation fails, the error is
					// printed and f stays null, so nothing changes.
					f = (Fragment) fragmentClass.newInstance();
					if (entry.arguments != null && entry.arguments.size() > 0) {
						f.setArguments(entry.arguments);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (f != null) {
				FrameLayout fl = null;
				if (f.isAdded() && f.getView() != null) {
					fl = (FrameLayout) f.getView().getParent();
				}
				if (fl != backgroundLayer) {
					if (f.isAdded()) {
						// Pops this manager's whole back stack, then removes the fragment and runs
						// that at once so the replace that follows finds it detached.
						fm.popBackStackImmediate(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(f).commit();
						fm.executePendingTransactions();
					}

					FragmentTransaction ft2 = fm.beginTransaction();
					// The replace is committed asynchronously and removes whatever fragment the
					// background container held.
					ft2.replace(backgroundLayer.getId(), f, entry.tag);
					ft2.commit();
				}
			}
		}
	}

	/**
	 * Trims the list so posToShow becomes the top entry, then shows it in the foreground.
	 * Fragments above it are removed from the manager unless they share the target's tag or
	 * protectTag (the tag of the entry just below). Their list entries are dropped either way.
	 */
	private void removeAbove(int posToShow, CompletionListener listener) {
		FragmentManager fm = getCurrentManager();
		FragmentEntry target = fragmentStack.get(posToShow);
		String protectTag = "";
		if (posToShow > 0) {
			protectTag = fragmentStack.get(posToShow - 1).tag;
		}

		/* remove fragments above this entry */
		for (int i = posToShow + 1; i < fragmentStack.size(); i++) {
			FragmentEntry entry = fragmentStack.get(i);
			Fragment f = fm.findFragmentByTag(entry.tag);
			if (f != null && f.isAdded() && !entry.tag.equals(target.tag)
					&& !entry.tag.equals(protectTag)) {
				fm.popBackStackImmediate(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(f).commit();
				fm.executePendingTransactions();
			}
			fragmentStack.remove(i);
			i--; // the next entry has moved into this index
		}

		/* show this fragment */
		Fragment f = fm.findFragmentByTag(target.tag);
		if (f == null) {
			try {

				Class<?> fragmentClass = Class.forName(target.className);
				f = (Fragment) fragmentClass.newInstance();
				if (target.arguments != null && target.arguments.size() > 0) {
					f.setArguments(target.arguments);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Fragment bottom = null;
		// protectTag stays empty at position 0, so no bottom fragment is looked up there.
		if (protectTag.length() > 0) {
			bottom = fm.findFragmentByTag(protectTag);
		}
		// If the fragment could not be created, the listener never runs.
		if (f != null) {
			showFragment(f, target.tag, bottom);
			if (listener != null)
				listener.onComplete();
		}
	}

	/**
	 * Makes f the foreground fragment. If f is already there, nothing happens; if it sits in the
	 * background, the layers are swapped. Otherwise the layers are first swapped when bottom
	 * occupies the foreground, so bottom ends up behind, and then f is detached if it was added
	 * and replaced into the foreground.
	 */
	private void showFragment(Fragment f, String tag, Fragment bottom) {
		if (f != null) {
			FragmentManager fm = getCurrentManager();
			FrameLayout fl = null;
			if (f.isAdded() && f.getView() != null) {
				fl = (FrameLayout) f.getView().getParent();
			}
			if (fl != foregroundLayer) {
				if (fl == backgroundLayer) {
					/* fragment is in the background, bring it forward */
					swapLayers();
				} else {
					if (bottom != null
							&& bottom.isAdded()
							&& bottom.getView() != null
							&& bottom.getView().getParent() == foregroundLayer) {
						/*
						 * the fragment below sits in the foreground layer, so
						 * swap the background and foreground layers
						 */
						swapLayers();
					}
					if (f.isAdded()) {
						fm.popBackStackImmediate(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(f).commit();
						fm.executePendingTransactions();
					}

					FragmentTransaction ft2 = fm.beginTransaction();
					ft2.replace(foregroundLayer.getId(), f, tag);
					ft2.commit();
				}

			}
		}
	}

	/**
	 * Records the raw down position, clears the direction, and creates or reuses a VelocityTracker
	 * seeded with the down event; onTouch treats a null tracker as no gesture.
	 */
	private void beginTracking(MotionEvent event) {
		dragDirection = 0;
		downX = event.getRawX();
		downY = event.getRawY();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(event);
	}

	/**
	 * Raises every other child of the parent in its current order, leaving view lowest. The
	 * children are copied first because bringToFront reorders them during the loop.
	 */
	private void bringSiblingsToFront(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		List<View> subviews = new ArrayList<View>(parent.getChildCount() - 1);
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child != view) {
				subviews.add(child);
			}
		}
		for (View child : subviews) {
			child.bringToFront();
		}
	}

	/**
	 * Sends the foreground layer to the bottom, raises the background layer above everything, and
	 * swaps the two references so the layer that was behind becomes the foreground.
	 */
	private void swapLayers() {
		bringSiblingsToFront(foregroundLayer);
		backgroundLayer.bringToFront();
		FrameLayout temp = backgroundLayer;
		backgroundLayer = foregroundLayer;
		foregroundLayer = temp;
	}

	/**
	 * Slides the foreground layer to its full width over 300 ms. At the end it calls
	 * removeAbove(popPosition) to trim the list and show that entry, then tells the old top it is
	 * hidden and the entry at popPosition it is shown. popPosition must be set before this call
	 * because both callbacks read it.
	 */
	private void animatePop(float width, final CompletionListener listener) {
		startOffset = foregroundLayer.getTranslationX();
		endOffset = foregroundLayer.getWidth();
		transitioning = true;
		final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float pct = Float.valueOf(animation.getAnimatedValue()
						.toString());
				int offset = (int) (startOffset + pct
						* (endOffset - startOffset) + 0.5);
				translateContent(offset, width);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				Fragment top = getCurrentManager().findFragmentByTag(
						fragmentStack.get(fragmentStack.size() - 1).tag);
				if (top != null && top instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) top).onPreHide();
				}
				Fragment bottom = getCurrentManager().findFragmentByTag(
						fragmentStack.get(popPosition).tag);
				if (bottom != null
						&& bottom instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) bottom).onPreShow();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				moving = false;
				transitioning = false;
				// At full offset the background layer already sits at 0; resetting this layer too
				// leaves both at 0, whichever one showFragment treats as the foreground.
				foregroundLayer.setTranslationX(0);
				// Both are looked up before removeAbove, which drops the top entry from the list.
				Fragment top = getCurrentManager().findFragmentByTag(
						fragmentStack.get(fragmentStack.size() - 1).tag);
				Fragment bottom = getCurrentManager().findFragmentByTag(
						fragmentStack.get(popPosition).tag);
				removeAbove(popPosition, listener);
				if (top != null && top instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) top).onHidden();
				}
				if (bottom != null
						&& bottom instanceof FragmentVisibilityListener) {
					((FragmentVisibilityListener) bottom).onShown();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				moving = false;
				transitioning = false;
			}
		});
		// A programmatic pop starts at 0 and waits 200 ms; a release in the middle of a drag
		// starts at once.
		if (startOffset == 0) {
			backgroundLayer.postDelayed(new Runnable() {
				@Override
				public void run() {
					animator.start();
				}
			}, 200);
		} else {
			animator.start();
		}
	}

	/**
	 * Recycles the tracker and sets it to null, which makes onTouch and the move branch of
	 * onInterceptTouch ignore events until the next edge ACTION_DOWN.
	 */
	private void resetTracking() {
		if (velocityTracker != null) {
			velocityTracker.clear();
			velocityTracker.recycle();
			velocityTracker = null;
		}
		downX = Float.MAX_VALUE;
		downY = Float.MAX_VALUE;
		dragDirection = 0;
	}

	/**
	 * Before API 17 there is no child manager, so the stack uses the activity's manager, and the
	 * whole back stack pops here act on it.
	 */
	public FragmentManager getCurrentManager() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return getChildFragmentManager();
		} else {
			return getFragmentManager();
		}
	}

	/**
	 * Raw x limit for starting a drag; onCreate sets it to a third of the screen, e.g. 360 px on a
	 * 1080 px wide display.
	 */
	private float edgeThreshold = 0;

	public void setEdgeThreshold(float threshold) {
		edgeThreshold = threshold;
	}

	public void popTo(int pos, boolean animated) {
		this.popTo(pos, animated, null);
	}

	/**
	 * Makes pos the top entry. The call is ignored during a transition or when pos is not below
	 * the top, so with five entries only 0 to 3 are accepted. The animated path loads pos into the
	 * background and slides the foreground out; the direct path sends the same callbacks around an
	 * immediate removeAbove.
	 */
	public void popTo(int pos, boolean animated, CompletionListener listener) {
		if (transitioning)
			return;

		if (pos < 0 || pos >= fragmentStack.size() - 1)
			return;

		// Programmatic moves use a third of the width for parallax, while drags use two thirds.
		float width = foregroundLayer.getWidth() / 3.0f;
		if (animated) {
			moving = true;
			prepareBackground(pos);
			// Resets the layers to offset 0 (background at -width, mask at full dim) before the
			// slide-out.
			translateContent(0, width);
			popPosition = pos;
			animatePop(width, listener);
		} else {

			Fragment top = getCurrentManager().findFragmentByTag(
					fragmentStack.get(fragmentStack.size() - 1).tag);
			if (top != null && top instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) top).onPreHide();
			}
			Fragment bottom = getCurrentManager().findFragmentByTag(
					fragmentStack.get(pos).tag);
			if (bottom != null && bottom instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) bottom).onPreShow();
			}

			// move top view away
			translateContent(foregroundLayer.getWidth(), width);

			// The full-width call left the background at 0 and the mask clear; setting this layer
			// back to 0 puts both layers in place before removeAbove.
			foregroundLayer.setTranslationX(0);
			removeAbove(pos, listener);

			if (top != null && top instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) top).onHidden();
			}
			if (bottom != null && bottom instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) bottom).onShown();
			}
		}
	}

	public void pushFragment(Fragment fragment, String tag) {
		this.pushFragment(fragment, tag, true);
	}

	public void pushFragment(Fragment fragment, String tag, boolean animate) {
		this.pushFragment(fragment, tag, animate, null);
	}

	/**
	 * Puts fragment on top under tag; the call is ignored during a transition or for a null
	 * fragment. The first entry with the same tag is dropped from the list, and its fragment is
	 * removed from the manager when it is a different, added instance. The new fragment is shown
	 * and recorded by class name, arguments and tag, and the animated path slides it in from the
	 * right edge.
	 */
	public void pushFragment(Fragment fragment, String tag, boolean animate,
			CompletionListener listener) {
		if (transitioning)
			return;

		if (fragment == null) {
			return;
		}
		FragmentManager fm = getCurrentManager();
		/* double check to make sure this entry is not already on the stack */
		for (int i = 0; i < fragmentStack.size(); i++) {
			FragmentEntry entry = fragmentStack.get(i);
			if (entry.tag.equals(tag)) {
				Fragment stackEntry = fm.findFragmentByTag(tag);
				if (stackEntry != null && stackEntry != fragment
						&& stackEntry.isAdded()) {
					fm.popBackStackImmediate(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(stackEntry).commit();
					fm.executePendingTransactions();
				}
				fragmentStack.remove(i);
				break;
			}
		}

		Fragment top = null;
		if (fragmentStack.size() > 0) {
			top = fm.findFragmentByTag(fragmentStack.get(fragmentStack.size() - 1).tag);
		}

		if (!animate) {
			if (fragment instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) fragment).onPreShow();
			}
			if (top != null && top instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) top).onPreHide();
			}
		}

		// Passing the old top as bottom swaps the layers when it sits in the foreground, so it
		// ends up behind the new fragment.
		showFragment(fragment, tag, top);
		FragmentEntry entry = new FragmentEntry();
		entry.className = fragment.getClass().getName();
		entry.arguments = fragment.getArguments();
		entry.tag = tag;
		fragmentStack.add(entry);

		if (animate) {
			float width = foregroundLayer.getWidth() / 3.0f;
			moving = true;
			// Makes sure the previous entry is in the background; if showFragment already swapped
			// it there, the parent check leaves it alone.
			prepareBackground(fragmentStack.size() - 2);
			// Starts the new layer fully off to the right with the background at 0, and
			// animateRestore then brings it to 0.
			translateContent(foregroundLayer.getWidth(), width);
			// -1 lets a state save during the push finish it as a push.
			popPosition = -1;
			animateRestore(width, listener);
		} else {
			if (fragment instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) fragment).onShown();
			}
			if (top != null && top instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) top).onHidden();
			}
			if (listener != null)
				listener.onComplete();
		}
	}

	public void setStack(ArrayList<FragmentEntry> fragments, boolean animate) {
		setStack(fragments, animate, null);
	}

	/**
	 * Replaces the stack with fragments, whose last entry becomes the top; the call is ignored
	 * during a transition or for a null or empty list. Current fragments are removed from the
	 * manager unless their tag is the new top's or the new second entry's. Then removeAbove shows
	 * the new top, and the animated path slides it in as a push does.
	 */
	public void setStack(ArrayList<FragmentEntry> fragments, boolean animate,
			CompletionListener listener) {
		if (transitioning)
			return;

		if (fragments == null || fragments.size() == 0) {
			return;
		}
		FragmentEntry target = fragments.get(fragments.size() - 1);
		String protectTag = "";
		if (fragments.size() > 1) {
			protectTag = fragments.get(fragments.size() - 2).tag;
		}
		FragmentManager manager = getCurrentManager();
		/* remove fragments existing in the stack but not in the new stack */
		FragmentTransaction ft = manager.beginTransaction();
		for (int i = 0; i < fragmentStack.size(); i++) {
			FragmentEntry entry = fragmentStack.get(i);
			Fragment f = manager.findFragmentByTag(entry.tag);
			if (f != null && f.isAdded() && !entry.tag.equals(target.tag)
					&& !entry.tag.equals(protectTag)) {
				manager.popBackStackImmediate(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction ft1 = manager.beginTransaction();
				ft1.remove(f).commit();
				manager.executePendingTransactions();
			}
		}

		// The caller's list object becomes the stack, so later pushes and pops change that list.
		fragmentStack = fragments;

		// Only fragments the manager already holds are found, so on the direct path newly created
		// ones get no pre-show or shown callbacks.
		Fragment top = null, bottom = null;
		if (fragmentStack.size() > 0) {
			top = manager
					.findFragmentByTag(fragmentStack.get(fragmentStack.size() - 1).tag);
		}
		if (fragmentStack.size() > 1) {
			bottom = manager
					.findFragmentByTag(fragmentStack.get(fragmentStack.size() - 2).tag);
		}

		if (!animate) {
			if (top != null && top instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) top).onPreShow();
			}
			if (bottom != null && bottom instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) bottom).onPreHide();
			}
		}

		// At the last index nothing is trimmed; this only creates and shows the top fragment.
		removeAbove(fragments.size() - 1, null);
		if (animate) {
			float width = foregroundLayer.getWidth() / 3.0f;
			moving = true;
			// With a single entry the index is -1, and prepareBackground does nothing.
			prepareBackground(fragmentStack.size() - 2);
			translateContent(foregroundLayer.getWidth(), width);
			animateRestore(width, listener);
		} else {
			if (top != null && top instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) top).onShown();
			}
			if (bottom != null && bottom instanceof FragmentVisibilityListener) {
				((FragmentVisibilityListener) bottom).onHidden();
			}
			if (listener != null) {
				listener.onComplete();
			}
		}
	}

	public void popBack(boolean animated) {
		if (transitioning || fragmentStack == null || fragmentStack.size() <= 1)
			return;

		this.popTo(fragmentStack.size() - 2, animated);
	}

	/**
	 * Steals touches for a drag back only with two or more entries, drag back enabled and no
	 * transition. An ACTION_DOWN within edgeThreshold starts tracking and loads the entry below.
	 * Moves lock a direction, and once the drag is horizontal and more than the second threshold
	 * to the right, the layers follow the finger and true hands the rest to onTouch. During a
	 * transition every event is intercepted.
	 */
	@Override
	public boolean onInterceptTouch(ViewGroup containerView, MotionEvent event) {
		if (fragmentStack.size() > 1 && dragBackEnabled && !transitioning) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& event.getRawX() <= edgeThreshold) {
				beginTracking(event);
				prepareBackground(fragmentStack.size() - 2);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE
					&& velocityTracker != null) {
				velocityTracker.addMovement(event);
				float deltaX = event.getRawX() - downX;
				float deltaY = Math.abs(event.getRawY() - downY);
				float absoluteX = Math.abs(deltaX);
				int threshold = DisplayUtils.dpToPx(getActivity(), 8);
				// The direction locks to whichever axis moved further; a tie leaves it open for
				// the next move.
				if (dragDirection == 0
						&& (absoluteX > threshold || deltaY > threshold)) {
					if (absoluteX > deltaY) {
						dragDirection = 1;
					} else if (deltaY > absoluteX) {
						dragDirection = 2;
					}
				}
				threshold = DisplayUtils.dpToPx(getActivity(), 10);
				// deltaX is signed, so only a rightward drag is stolen.
				if (dragDirection == 1 && deltaX > deltaY && deltaX > threshold) {
					// steal the touch
					moving = true;
					// Drags use two thirds of the width: with 900 px, an offset of 450 puts the
					// background at -600 + 300 = -300.
					float width = foregroundLayer.getWidth() * 2 / 3.0f;
					translateContent(event.getRawX() - downX, width);

					return true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Ending the gesture here, before it is stolen, makes onTouch ignore the rest.
				resetTracking();
			}
		} else if (transitioning) {
			return true;
		}
		return false;
	}

	/**
	 * Restores the flags, stack and popPosition, falling back to an empty stack. A drag or
	 * animation that was cut off is finished at once: a popPosition inside the stack completes
	 * that pop, and anything else shows the last entry as a finished push.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore state if provided
		if (savedInstanceState != null) {
			moving = savedInstanceState.getBoolean("moving", false);
			dragBackEnabled = savedInstanceState.getBoolean("drag_back_flag",
					true);
			fragmentStack = savedInstanceState.getParcelableArrayList("fragments"); 
			popPosition = savedInstanceState.getInt("pop_position", -1);
		}

		if (fragmentStack == null) {
			fragmentStack = new ArrayList<FragmentEntry>();
		}

		if (moving) {
			// Sets the layer back to 0 so it is not left off screen after recreation.
			foregroundLayer.setTranslationX(0);
			if (popPosition >= 0 && popPosition < fragmentStack.size()) {
				// finish the pop, show the fragment at the pop position
				removeAbove(popPosition, null);
			} else {
				// finish the push, show the last fragment
				removeAbove(fragmentStack.size() - 1, null);
			}
			moving = false;
		}
	}

	/**
	 * The drag edge defaults to a third of the screen width.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			animationStyle = getArguments().getInt("animation_style", 1);
		}
		edgeThreshold = getResources().getDisplayMetrics().widthPixels / 3.0f;
	}

	/**
	 * Binds both layers, the shadow and the mask by id, and registers this fragment both as the
	 * intercept listener and as the touch listener that takes over. The down position and
	 * transitioning are reset so a new view starts with no gesture or animation recorded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		InterceptTouchFrameLayout v = (InterceptTouchFrameLayout) inflater
				.inflate(R.layout.navigation, container, false);
		downX = Float.MAX_VALUE;
		downY = Float.MAX_VALUE;
		transitioning = false;
		foregroundLayer = (FrameLayout) v
				.findViewById(R.id.fl_nav_root_foreground);
		backgroundLayer = (FrameLayout) v
				.findViewById(R.id.fl_nav_root_backgroud);
		leftShadow = (ImageView) v.findViewById(R.id.iv_left_shadow);
		maskView = v.findViewById(R.id.bg_mask);

		v.setOnTouchListener(this);
		v.setOnInterceptTouchListener(this);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * While a drag is held (moving but not transitioning), popPosition is chosen from the layer
	 * position: past half the width means a pop to the entry below, otherwise -1. During an
	 * animation the value that animation set is kept. Example: width 900 and translation 500 gives
	 * size-2.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("moving", moving);
		outState.putBoolean("drag_back_flag", dragBackEnabled);
		outState.putParcelableArrayList("fragments", fragmentStack);
		if (moving) {
			if (!transitioning) {
				if (foregroundLayer.getTranslationX() > foregroundLayer
						.getWidth() / 2.0f) {
					popPosition = fragmentStack.size() - 2;
				} else {
					popPosition = -1;
				}
			}
			outState.putInt("pop_position", popPosition);
		} else {
			outState.putInt("pop_position", -1);
		}
	}

	/**
	 * Acts only on a drag that onInterceptTouch stole. Moves follow the finger. On release, a
	 * rightward speed above the threshold pops, a leftward one restores, and otherwise a release
	 * past half the width pops. Cancel always restores.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (transitioning || velocityTracker == null || !moving)
			return false;
		float width = foregroundLayer.getWidth() * 2 / 3.0f;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			velocityTracker.addMovement(event);
			// Units of 1 give the velocity in pixels per millisecond.
			velocityTracker.computeCurrentVelocity(1);
			float threshold = DisplayUtils.pxToDp(getActivity(), 3);
			if (velocityTracker.getXVelocity() > threshold) {
				/* finish all the way */
				popPosition = fragmentStack.size() - 2;
				animatePop(width, null);
			} else if (velocityTracker.getXVelocity() < -threshold) {
				/* close all the way */
				popPosition = -1;
				animateRestore(width, null);
			} else {
				// With width 900, releasing 500 px right of the down point pops, while 400 px
				// restores.
				if (event.getRawX() - downX > foregroundLayer.getWidth() / 2.0f) {
					popPosition = fragmentStack.size() - 2;
					animatePop(width, null);
				} else {
					popPosition = -1;
					animateRestore(width, null);
				}
			}
			resetTracking();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			popPosition = -1;
			animateRestore(width, null);
			resetTracking();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			velocityTracker.addMovement(event);
			translateContent(event.getRawX() - downX, width);

			return true;
		}
		// Any other action during a drag is consumed.
		return true;
	}
}
