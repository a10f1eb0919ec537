/*
 * Shows a searchable, endlessly scrolling list of shops in a RecyclerView with a pull-to-refresh
 * header. initViews, run from onActivityCreated once onCreateView has inflated the layout, builds
 * the header, the search box, the adapter and the bouncing layout manager. loadShops sends the
 * request on a thread pool. Half a second after the reply it either replaces the list or appends a
 * page, then calls adjustScrollOffset to recompute the bounce bounds from the summed item heights.
 * A pull reaches loadShops through onIndexChanged, the end of the list through onLoadMore, and the
 * keyboard's action through onEditorAction. onClick animates the header between its title state
 * and its search-editing state, sharing the animating flag and keyword field with the other
 * callbacks.
 */
package com.ixmenia.shop;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopListFragment extends Fragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener{
	private RelativeLayout header;
	private Button keywordButton;
	private RecyclerView recyclerView;
	/**
	 * Position 0 holds refreshItem, added as a scrollable header, and the endless-scroll
	 * LoadMoreItem sits at the end. Loops over shops therefore run from 1 to getItemCount() - 1.
	 */
	public FlexibleAdapter<FlexibleItem> adapter;
	public OverscrollToRefreshItem refreshItem;
	/**
	 * Set when either header animation starts and cleared when it ends or is cancelled. While it
	 * is true, onClick and onEditorAction ignore input, so two margin animations never overlap.
	 */
	public boolean animating = false;
	/**
	 * Starts from the "keyword" argument. afterTextChanged replaces it with the trimmed field
	 * text, and onEditorAction with the untrimmed text. Each request sends it encoded.
	 */
	public String keyword = null;

	/**
	 * Two modes. When loadMode is true this is a full reload: exclude_ids is "0" and the reply
	 * replaces the list. When false it is a next page: the ids already shown are excluded and the
	 * reply is appended. With no network nothing is sent, and the refresh or next page is ended.
	 */
	private void loadShops(final boolean loadMode) {
		// The application object supplies the API base URL and the member id for the request.
		MyApplication application = (MyApplication) getActivity().getApplicationContext();
		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			String excludeIdString = "";
			if(loadMode == true) {
				excludeIdString = "0";
			} else {
				// collect the ids of the shops already shown, skipping the header and footer items
				for(int i = 1; i < adapter.getItemCount() - 1; i++) {
					if(adapter.getItem(i) instanceof ShopItem) {
						ShopItem shopItem = (ShopItem)adapter.getItem(i);
						// Example: shops with ids 5 and 9 give "5,9,", and the trailing comma is
						// cut off below to leave "5,9".
						excludeIdString += String.format("%d,", shopItem.data.getIntValue("id"));
					}
				}
				if(excludeIdString.length() > 0){
					excludeIdString = excludeIdString.substring(0, excludeIdString.length() - 1);
				} else {
					// If no ShopItem is found, "0" is sent, which is the same exclusion a full
					// reload uses.
					excludeIdString = "0";
				}
			}

			DeviceToken deviceToken = DeviceToken.load();
			// With no saved token the request carries an empty device_token.
			String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
			// onPostExecute runs on the UI thread, so handleResponse may touch the adapter and
			// views directly.
			HttpTask httpTask = new HttpTask() {
				@Override
				protected void onPostExecute(HttpResponse res) {
					handleResponse(res);
				}

				protected void handleResponse(HttpResponse res) {
					// The fragment can be detached before the reply arrives. getActivity() is then
					// null, and the reply is dropped before any view is touched.
					if(getActivity() == null)
						return;
					final List<FlexibleItem> items = new ArrayList<>();
					// "flag" is the key that loadMode is stored under in the passback bundle. It
					// chooses between replacing the list and appending a page.
					boolean flag = res.headers.getBoolean("flag");
					// A null or empty body, or an empty array, leaves items empty. A reload then
					// clears the list, and a next page completes with nothing added.
					if (res.body != null && res.body.length() > 0) {
						JSONArray shops = JSON.parseArray(res.body);
						if (shops != null && shops.size() > 0) {
							for (int i = 0; i < shops.size(); i++) {
								JSONObject shop = shops.getJSONObject(i);
								items.add(new ShopItem(shop));
							}
						}
					}
					// On a reload the bounce is released and the refresh header updated first. The
					// new data set is applied 500 ms later.
					if (flag) {
						((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
						refreshItem.updateState(4, 0);
						recyclerView.postDelayed(new Runnable() {
							@Override
							public void run() {
								adapter.updateDataSet(items);
								// Runs after the data change because the bounds are summed from
								// the heights of the items now in the adapter.
								adjustScrollOffset();
							}
						}, 500);
					} else {
						recyclerView.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Appends the page and ends the load-more state. The bounds are
								// recomputed afterwards for the longer list.
								adapter.onLoadMoreComplete(items);
								adjustScrollOffset();
							}
						}, 500);
					}
				}

			};

			String requestUrl = application.getApiBaseUrl() + "api/Membership/GetShops";
			HashMap<String, String> params = new HashMap<String, String>();
			// If building any parameter throws, the trace is printed and the request is still sent
			// with whatever parameters were already put.
			try {
				params.put("member_id", Long.toString(application.member.memberId));
				params.put("keyword", MyApplication.encode(keyword));
				// Equal to the endless page size, which initViews sets to 20.
				params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
				params.put("exclude_ids", excludeIdString);
				params.put("device_type",  "1");
				params.put("device_token", deviceTokenString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bundle passback = new Bundle();
			passback.putBoolean("flag", loadMode);
			HttpRequest request = new HttpRequest(requestUrl, params, passback).setUserAgent(DeviceInfo.describeDevice());
			// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
			// waiting on the default serial executor.
			httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		} else if (loadMode) {
			// Called from onIndexChanged while the pull is still being settled, so the release
			// waits until that has ended.
			refreshItem.endRefresh(recyclerView);
		} else {
			// An empty page still ends the load-more state, so the footer does not stay in its
			// loading state without network.
			adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
			adjustScrollOffset();
		}
	}

	/**
	 * Needs getView() and getArguments(), so it may only run after onCreateView has returned the
	 * inflated layout.
	 */
	private void initViews() {

		keyword = getArguments().getString("keyword");
		header = (RelativeLayout) getView().findViewById(R.id.rl_header);
		// From KitKat on, the header grows by the status bar height, so its contents sit below the
		// status bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			ViewGroup.LayoutParams params = header.getLayoutParams();
			params.height += DisplayUtils.getStatusBarHeight(getActivity());
			header.setLayoutParams(params);
		}
		Button btn_back = (Button)header.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		Button btn_publish = (Button)header.findViewById(R.id.btn_publish);
		btn_publish.setOnClickListener(this);

		RelativeLayout rl_search = (RelativeLayout)header.findViewById(R.id.rl_search);
		int color = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
		Drawable backgroundDrawable = DrawableUtils.createRoundRect((float)DisplayUtils.dpToPx(getActivity(), 6f), color);
		rl_search.setBackground(backgroundDrawable);

		ImageView iv_search = (ImageView)header.findViewById(R.id.iv_search);
		Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
		drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
		iv_search.setImageDrawable(drawable);
		TextView tv_search = (TextView)getView().findViewById(R.id.tv_search);
		// An empty or blank keyword shows the placeholder prompt instead.
		if(keyword != null && keyword.trim().length() > 0)
			tv_search.setText(keyword);
		else
			tv_search.setText("请输入店铺关键词");
		EditText edt_search = (EditText)header.findViewById(R.id.edt_search);
		edt_search.setSingleLine();
		edt_search.addTextChangedListener(this);
		edt_search.setOnEditorActionListener(this);
		keywordButton = (Button)rl_search.findViewById(R.id.btn_keyword);
		keywordButton.setOnClickListener(this);

		recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

		// The adapter starts with no items. The refresh header and endless scrolling are attached
		// at the end of this method.
		adapter = new FlexibleAdapter<>(null);
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		// Adds dividers only around shop_item rows, and none at the list edges.
		DividerBuilder divider = new DividerBuilder(getActivity())
				.addItemViewType(R.layout.shop_item, 0, 1, 0, 0)
				.withEdge(false);
		recyclerView.addItemDecoration(divider);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		// 60dp is used as the pull distance for refresh and again as the fixed height counted for
		// the first row in the offset sums below.
		final int refreshHeight = DisplayUtils.dpToPx(getActivity(), 60f);
		final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
		// Registers this fragment as the bounce callback, which is how pull state changes arrive
		// in onIndexChanged.
		layoutManager.setBounceCallback(this, 0, refreshHeight, 0, 0);
		layoutManager.setBounceListener(new OffsetProvider() {
			@Override
			public int getHorizontalOffset() {
				// Integer.MIN_VALUE is the same value getVerticalOffset returns when it cannot
				// compute an offset.
				return Integer.MIN_VALUE;
			}

			// vertical scroll offset of the list, summed from the heights of the items above the first visible one
			@Override
			public int getVerticalOffset() {
				int scrollOffset = Integer.MIN_VALUE;
				if(layoutManager.getItemCount() > 0) {
					View firstChild = null;
					int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
					if (firstVisibleItemPosition != RecyclerView.NO_POSITION)
						firstChild = layoutManager.findViewByPosition(firstVisibleItemPosition);
					if (firstChild != null) {
						int firstVisibleItemTop = layoutManager.getDecoratedTop(firstChild);
						int keywordHeight = DisplayUtils.dpToPx(getActivity(), 60f);
						// Example at density 1, with shops 100px tall, first visible position 3
						// and its top at -30: 60 + 30 + 2 × (100 + 66) = 422. The 66dp added per
						// shop must stay equal to the one in adjustScrollOffset.
						if (firstVisibleItemPosition == 0) {
							scrollOffset = -firstVisibleItemTop;
						} else {
							scrollOffset = keywordHeight - firstVisibleItemTop;
							for (int i = 1; i < firstVisibleItemPosition; i++) {
								if (adapter.getItem(i) instanceof ShopItem) {
									ShopItem shopItem = (ShopItem) adapter.getItem(i);
									int dividerHeight = DisplayUtils.dpToPx(getActivity(), 66f);
									scrollOffset += (shopItem.getItemHeight(getActivity()) + dividerHeight);
								}
							}
						}
					}
				}
				return scrollOffset;
			}
		});
		// The listener removes itself so it runs only after the first layout. It then scrolls down
		// 60dp, so the list opens with the refresh header hidden.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				adjustScrollOffset();
				int keywordHeight = DisplayUtils.dpToPx(getActivity(), 60f);
				recyclerView.scrollBy(0, keywordHeight);
			}
		});
		refreshItem = new OverscrollToRefreshItem(refreshHeight);
		adapter.addScrollableHeader(refreshItem);
		// A page size of 20 drives request_count. setTopEndless(false) makes new pages load at the
		// bottom, which is where onLoadMore calls loadShops(false).
		adapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setTopEndless(false);
	}

	// updates the bounce bounds of the layout manager from the total height of the content
	private void adjustScrollOffset() {
		if(getActivity() == null)
			return;
		// Starts at 100dp and adds each shop's height plus 66dp once the adapter holds more than
		// the header and footer. Example at density 1, with three 100px shops in a 500px list: 100
		// + 3 × 166 = 598, so the bottom bound is 98.
		int topHeight = DisplayUtils.dpToPx(getActivity(), 60f) + DisplayUtils.dpToPx(getActivity(), 40f);
		if(adapter.getCurrentItems().size() > 2) {
			for (int i = 1; i < adapter.getItemCount() - 1; i++) {
				if (adapter.getItem(i) instanceof ShopItem) {
					ShopItem shopItem = (ShopItem) adapter.getItem(i);
					int dividerHeight = DisplayUtils.dpToPx(getActivity(), 66f);
					topHeight += (shopItem.getItemHeight(getActivity()) + dividerHeight);
				}
			}
		}
		final BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
		// In bounce state 3 the top bound is 0. Otherwise it is 60dp, and the bottom bound never
		// drops below 60dp, so a short list such as one shop (266 − 500 < 0) gets a bottom bound
		// of 60.
		if(layoutManager.getBounceState(2) == 3) {
			layoutManager.setBounds(0, 0, 0, Math.max(0, topHeight - recyclerView.getHeight()));
		} else {
			int refreshHeight = DisplayUtils.dpToPx(getActivity(), 60f);
			layoutManager.setBounds(0, refreshHeight, 0, Math.max(refreshHeight, topHeight - recyclerView.getHeight()));
		}
	}

	@Override
	public void onIndexChanged(int index, int oldState, int state) {
		// Leaving state 3 starts a full reload. While there is no network this ends the refresh
		// instead.
		if(oldState == 3) {
			loadShops(true);
		}
		// Only changes at index 2 are forwarded to the refresh header, so it can redraw its pull
		// state.
		if(index == 2) {
			refreshItem.updateState(oldState, state);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText edt_search = (EditText)header.findViewById(R.id.edt_search);
		ImageView iv_search = (ImageView)header.findViewById(R.id.iv_search);
		TextView tv_search = (TextView)header.findViewById(R.id.tv_search);
		// The search icon and placeholder label are hidden while the field has text, so they do
		// not overlap it.
		if(edt_search.getText() != null && edt_search.getText().length() > 0){
			iv_search.setVisibility(View.GONE);
			tv_search.setVisibility(View.GONE);
		} else {
			iv_search.setVisibility(View.VISIBLE);
			tv_search.setVisibility(View.VISIBLE);
		}
		// This also runs when onClick fills the field with setText, so keyword is re-trimmed at
		// that point.
		keyword = s.toString().trim();
		if(keyword != null && keyword.trim().length() > 0)
			tv_search.setText(keyword);
		else
			tv_search.setText("请输入店铺关键词");
	}

	@Override
	public void onLoadMore() {
		loadShops(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onClick(View v){
		final MyApplication application = (MyApplication)getActivity().getApplicationContext();
		if(v.getId() == R.id.btn_back) {
			// Does nothing if no navigation fragment is attached under R.id.navigation_fragment.
			NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
			if (navigationFragment != null)
				navigationFragment.popBack(true);
		} else if(v.getId() == R.id.btn_publish) {
			// keywordButton is GONE only after the editing animation has finished, so this branch
			// only collapses the search-editing state back to the title state.
			if(animating == false && keywordButton.getVisibility() == View.GONE) {
				animating = true;
				final EditText edt_search = (EditText)header.findViewById(R.id.edt_search);
				edt_search.post(new ShowKeyboardRunnable(edt_search));
				final RelativeLayout rl_search = (RelativeLayout)header.findViewById(R.id.rl_search);
				final ImageView iv_publish = (ImageView)header.findViewById(R.id.iv_publish);
				final ImageView iv_search = (ImageView)header.findViewById(R.id.iv_search);
				final TextView tv_search = (TextView)header.findViewById(R.id.tv_search);
				final Button btnBack = (Button)header.findViewById(R.id.btn_back);
				final ImageView ivBack = (ImageView)header.findViewById(R.id.iv_back);
				final Button btn_publish = (Button)header.findViewById(R.id.btn_publish);
				ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
				anim.setDuration(300);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// slide the search box's left margin from 15dp to 50dp
						float percent = Float.valueOf(animation.getAnimatedValue().toString());
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)rl_search.getLayoutParams();
						int leftMargin1 = DisplayUtils.dpToPx(getActivity(), 50f);
						int leftMargin2 = DisplayUtils.dpToPx(getActivity(), 15f);
						// Adding 0.5f rounds to the nearest pixel. Example at density 2 and
						// percent 0.5: 100 × 0.5 + 30 × 0.5 + 0.5 = 65.5, which gives 65.
						params.leftMargin = (int)(leftMargin1 * percent + leftMargin2 * (1 - percent) + 0.5f);
						rl_search.setLayoutParams(params);
						rl_search.requestLayout();
					}
				});
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Restores the title state. The back controls, publish icon, label and
						// keyword button are shown again, the keyboard is hidden, the button text
						// is cleared and the edit field is made invisible.
						animating = false;
						keywordButton.setVisibility(View.VISIBLE);
						iv_publish.setVisibility(View.VISIBLE);
						tv_search.setVisibility(View.VISIBLE);
						btnBack.setVisibility(View.VISIBLE);
						ivBack.setVisibility(View.VISIBLE);
						iv_search.setVisibility(View.VISIBLE);
						application.hideKeyboard(getActivity());
						btn_publish.setText("");
						edt_search.setVisibility(View.INVISIBLE);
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
		} else if(v == keywordButton && animating == false) {
			animating = true;
			Button btnBack = (Button)header.findViewById(R.id.btn_back);
			ImageView ivBack = (ImageView)header.findViewById(R.id.iv_back);
			btnBack.setVisibility(View.GONE);
			ivBack.setVisibility(View.GONE);
			ImageView iv_publish = (ImageView)header.findViewById(R.id.iv_publish);
			TextView tv_search = (TextView)header.findViewById(R.id.tv_search);
			iv_publish.setVisibility(View.GONE);
			tv_search.setVisibility(View.GONE);
			final EditText edt_search = (EditText)header.findViewById(R.id.edt_search);
			edt_search.setVisibility(View.VISIBLE);
			edt_search.post(new ShowKeyboardRunnable(edt_search));

			final RelativeLayout rl_search = (RelativeLayout)header.findViewById(R.id.rl_search);
			final Button btn_publish = (Button)header.findViewById(R.id.btn_publish);
			ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// slide the search box's left margin from 50dp back to 15dp
					float percent = Float.valueOf(animation.getAnimatedValue().toString());
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)rl_search.getLayoutParams();
					int leftMargin1 = DisplayUtils.dpToPx(getActivity(), 50f);
					int leftMargin2 = DisplayUtils.dpToPx(getActivity(), 15f);
					params.leftMargin = (int)(leftMargin1 * (1 - percent) + leftMargin2 * percent + 0.5f);
					rl_search.setLayoutParams(params);
					rl_search.requestLayout();
				}
			});
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Hiding keywordButton here unlocks the collapse branch of btn_publish. The
					// button's text becomes the cancel label, and the field is filled with keyword
					// with the cursor placed at its end.
					animating = false;
					keywordButton.setVisibility(View.GONE);
					btn_publish.setText("取消");
					edt_search.setText(keyword);
					if(keyword != null && keyword.length() > 0)
						edt_search.setSelection(keyword.length());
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is not attached here; the container adds it. initViews later finds its views
		// through getView().
		return inflater.inflate(R.layout.shop_list_fragment, container, false);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Stores the untrimmed text as keyword, collapses the search UI through the btn_publish
		// branch, then starts a full reload. The action is consumed even while an animation blocks
		// it.
		if(animating == false) {
			keyword = v.getText().toString();
			onClick((Button)header.findViewById(R.id.btn_publish));
			loadShops(true);
		}
		return true;
	}
}
