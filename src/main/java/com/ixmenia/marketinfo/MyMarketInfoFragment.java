/*
 * Shows the member's market-info comments in two tabs, my comments and received comments, in a
 * bouncing list with a pull-to-refresh header and endless loading. Header clicks switch tabs
 * through selectTab and then request a fresh first page. The layout manager's index callback and
 * the adapter's load-more callback also lead to loadComments, which sends an HTTP request and then
 * replaces or appends the list on the main thread. Item heights are estimated rather than read
 * from views, so updateScrollOffset and the offset provider both sum the same per-comment formula.
 * tabIndex is shared state: it is sent with each request and compared against the reply, so a
 * reply for a tab the user has left is ignored.
 */
package com.ixmenia.marketinfo;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMarketInfoFragment extends Fragment implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {
	/**
	 * 0 is the my-comments tab and 1 the received-comments tab, matching the button checks in
	 * onClick and selectTab.
	 */
	private int tabIndex = 0;
	private RelativeLayout headerLayout;
	private RecyclerView recyclerView;
	public FlexibleAdapter<FlexibleItem> adapter;
	/**
	 * Scrollable header added in initViews. Its state is driven by onIndexChanged and set again
	 * when a refresh reply arrives.
	 */
	public OverscrollToRefreshItem refreshItem;

	/**
	 * refresh=true asks for the first page with exclude_ids "0". Otherwise the ids of the comments
	 * already shown are sent so the server returns the next ones. Without a network nothing is
	 * sent, and the refresh or load-more is ended.
	 */
	private void loadComments(boolean refresh) {
        MyApplication application = (MyApplication) this.getActivity().getApplicationContext();

		if ( NetworkUtil.isNetworkAvailable(this.getActivity()) ) {
			String excludeIds = "";
			if ( refresh ) {
				excludeIds = "0";
			}
			else {
				// The last adapter position is left out of the scan, and only comment items add
				// ids. With comments 5 and 9 the string becomes "5,9,", then "5,9" once the
				// trailing comma is cut.
				for ( int k = 0; k < adapter.getItemCount() - 1; ++k ) {
					FlexibleItem item = adapter.getItem(k);
					if ( item instanceof MyMarketInfoCommentItem ) {
						JSONObject commentData = ((MyMarketInfoCommentItem) item).commentData;
						excludeIds += String.format("%d,", commentData.getIntValue("id"));
					}
				}

				if ( excludeIds.length() > 0 ) {
					excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
				}
				else {
					// When no comment is shown, "0" is sent, the same value a refresh sends.
					excludeIds = "0";
				}
			}

			DeviceToken deviceToken = DeviceToken.load();
			final String dToken = deviceToken == null ? "" : deviceToken.deviceToken;

			// request the comment list
			HttpTask task = new HttpTask() {
				@Override
				protected void onPostExecute(HttpTask.HttpResponse result) {
					onResponse(result);
				}

				protected void onResponse(HttpResponse response) {
					// The tab index and refresh flag are read from the response headers under the
					// keys the request sets. The reply is therefore matched to the state when it
					// was sent, not the current state.
					int index = response.headers.getInt("index");
					boolean isRefresh = response.headers.getBoolean("flag");

					// Drops the reply if the fragment has left its activity or the user has
					// switched tabs since the request was sent.
					if ( getActivity() != null && tabIndex == index ) {
						// refresh the items
						final List<FlexibleItem> items = new ArrayList<FlexibleItem>();

						if ( response.body != null && response.body.length() > 0 ) {
							JSONArray data = JSON.parseArray(response.body);
							if ( data != null && data.size() > 0 ) {
								for ( int k = 0; k < data.size(); ++k ) {
									JSONObject row = data.getJSONObject(k);

									MyMarketInfoCommentItem item = new MyMarketInfoCommentItem(row);
									items.add(item);
								}
							}
						}

						if ( isRefresh ) {
							BounceLinearLayoutManager bounceLayoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
							// Releases the pull and sets the refresh header's state before the
							// list changes.
							bounceLayoutManager.releaseBounce(2);
							refreshItem.updateState(4, 0);

							// The data set is swapped 300 ms later, and the scroll bounds are then
							// recomputed from the new items.
							recyclerView.postDelayed(new Runnable() {
								@Override
								public void run() {
									adapter.updateDataSet(items);
									updateScrollOffset();
								}
							}, 300);
						}
						else {
							recyclerView.postDelayed(new Runnable() {
								@Override
								public void run() {
									// An empty list is still passed, so the load-more round is
									// completed. The bounds change only when items arrived.
									adapter.onLoadMoreComplete(items);

									if ( items != null && items.size() > 0 ) {
										updateScrollOffset();
									}
								}
							}, 300);
						}
					}
				}
			};

			String urlBase = application.getApiBaseUrl();
			String uri = urlBase + "api/MarketInfo/GetMemberComments";
			Bundle headers = new Bundle();
			headers.putBoolean("flag", refresh);
			headers.putInt("index", tabIndex);
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("member_id", Long.toString(application.member.memberId));
				params.put("action", Integer.toString(tabIndex));
				// The page size is the 20 set on the adapter in initViews.
				params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
				params.put("exclude_ids", excludeIds);
				params.put("device_type", "1");
				params.put("device_token", dToken);
			}
			catch ( Exception exception ) {
				exception.printStackTrace();
			}
			HttpTask.HttpRequest request = new HttpTask.HttpRequest(uri, params, headers).setUserAgent(DeviceInfo.describeDevice());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		}
		else if ( refresh ) {
			// Called from onIndexChanged while the pull is still being settled, so the release
			// waits until that has ended.
			refreshItem.endRefresh(recyclerView);
		}
		else {
			// When offline, an empty result completes the load-more round.
			adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
		}
    }

	private void initViews() {
		this.headerLayout = (RelativeLayout) this.getView().findViewById(R.id.rl_header);
		// From API 19 the header is made taller by the status bar height, on top of the header's
		// own layout height.
		if ( android.os.Build.VERSION.SDK_INT >= 19 ) {
			ViewGroup.LayoutParams params = this.headerLayout.getLayoutParams();
			int height = params.height;
			height += DisplayUtils.getStatusBarHeight(getActivity());
			params.height = height;
			this.headerLayout.setLayoutParams(params);
		}

		Button backBtn = (Button) this.headerLayout.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);

		Button myCommentsBtn = (Button) this.headerLayout.findViewById(R.id.btn_my_comments);
		myCommentsBtn.setOnClickListener(this);

		Button receivedCommentsBtn = (Button) this.headerLayout.findViewById(R.id.btn_received_comments);
		receivedCommentsBtn.setOnClickListener(this);

		this.recyclerView = (RecyclerView) this.getView().findViewById(R.id.recycler_view);

		// Starts empty. The refresh header and the load-more item are attached at the end of
		// initViews.
		this.adapter = new FlexibleAdapter<FlexibleItem>(null);
		this.recyclerView.setAdapter(this.adapter);
		this.recyclerView.setHasFixedSize(true);

		DividerBuilder dividerBuilder = new DividerBuilder(getActivity());
		DividerBuilder divider = dividerBuilder.addItemViewType(R.layout.marketinfo_my_comment_item, 0, 1, 0, 0).withDrawOver(false);
		this.recyclerView.addItemDecoration(divider);

		SimpleItemAnimator animator = (SimpleItemAnimator) this.recyclerView.getItemAnimator();
		animator.setSupportsChangeAnimations(false);

		// 60 dp is used throughout this class: as the bounce offset, the refresh header's default
		// offset, the scroll offset base, the top bound and the first scroll.
		int defaultOffset = DisplayUtils.dpToPx(getActivity(), 60);
		final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(this.recyclerView);
		layoutManager.setBounceCallback(this, 0, defaultOffset, 0, 0);
		layoutManager.setBounceListener(new OffsetProvider() {
			@Override
			public int getHorizontalOffset() {
				// The horizontal offset is always Integer.MIN_VALUE, the same value
				// getVerticalOffset returns when no view is laid out.
				return Integer.MIN_VALUE;
			}

			@Override
			public int getVerticalOffset() {
				int scrollOffset = Integer.MIN_VALUE;
				if ( layoutManager.getItemCount() > 0 ) {
					View targetView = null;

					int firstPos = layoutManager.findFirstVisibleItemPosition();
					if ( firstPos != -1 ) {
						targetView = layoutManager.findViewByPosition(firstPos);
					}

					if ( targetView != null ) {
						int top = layoutManager.getDecoratedTop(targetView);
						int topFixedHeight = DisplayUtils.dpToPx(MyMarketInfoFragment.this.getActivity(), 60);
						int offset;
						// While the refresh header is the first visible item, the offset is just
						// how far its top has moved.
						if ( firstPos == 0 ) {
							offset = top;
							scrollOffset = -offset;
						}
						else {
							// Otherwise the offset is rebuilt as 60 dp for the header, minus the
							// first view's top, plus an estimate for each comment above it. At
							// density 3, with position 3 first, a top of -30 and two comments each
							// measuring 150 and 60 px, each comment adds 150 + 60 + 276 + 1 = 487,
							// giving 180 + 30 + 974 = 1184.
							int baseOffset = topFixedHeight;
							scrollOffset = baseOffset - top;

							// Summing is skipped when the adapter holds two items or fewer.
							if ( adapter.getCurrentItems().size() > 2 ) {
								for ( int k = 1; k < firstPos; ++k ) {
									FlexibleItem item = adapter.getItem(k);
									if ( item instanceof MyMarketInfoCommentItem ) {
										MyMarketInfoCommentItem commentItem = (MyMarketInfoCommentItem) item;

										int contentHeight = commentItem.measureReferenceHeight(getActivity());
										int deltaHeight = commentItem.measureContentHeight(getActivity());

										// Uses the same per-item formula as updateScrollOffset.
										// The two must stay equal, or the reported offset and the
										// bounds drift apart.
										scrollOffset += (deltaHeight + contentHeight + DisplayUtils.dpToPx(getActivity(), 92) + 1);
									}
								}
							}
						}
					}
				}

				return scrollOffset;
			}
		});

		this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed right away so this runs only after the first layout.
				MyMarketInfoFragment.this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				MyMarketInfoFragment.this.updateScrollOffset();

				int offset = DisplayUtils.dpToPx(MyMarketInfoFragment.this.getActivity(), 60) + 0;
				// Scrolls down by the same 60 dp used as the top bound, so the list opens at that
				// bound.
				MyMarketInfoFragment.this.recyclerView.scrollBy(0, offset);
			}
		});

		this.refreshItem = new OverscrollToRefreshItem(defaultOffset);
        this.adapter.addScrollableHeader(this.refreshItem);

		// Endless loading asks for 20 items per page and does not fire at start-up.
		this.adapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setLoadingMoreAtStartUp(false);
	}

	private void updateScrollOffset() {
		if ( getActivity() != null ) {
			int baseOffset = DisplayUtils.dpToPx(getActivity(), 60);
			// maxOffset is the estimated content height: 60 dp, plus 40 dp, plus the per-comment
			// formula for every position except the first and last.
			int maxOffset = DisplayUtils.dpToPx(getActivity(), 60) + DisplayUtils.dpToPx(getActivity(), 40);
			if ( adapter.getCurrentItems().size() > 2 ) {
				for (int k = 1; k < adapter.getItemCount() - 1; ++k) {
					FlexibleItem item = adapter.getItem(k);
					if (item instanceof MyMarketInfoCommentItem) {
						MyMarketInfoCommentItem commentItem = (MyMarketInfoCommentItem) item;

						int contentHeight = commentItem.measureReferenceHeight(getActivity());
						int deltaHeight = commentItem.measureContentHeight(getActivity());

						maxOffset += (deltaHeight + contentHeight + DisplayUtils.dpToPx(getActivity(), 92) + 1);
					}
				}
			}

			BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) this.recyclerView.getLayoutManager();
			// In bounce state 3 the top bound is 0; otherwise it is 60 dp. The bottom bound is the
			// content height minus the view height and never goes below the top bound. At density
			// 3, with 2300 px of content in an 1800 px view, the bounds become 180 and 500.
			if ( layoutManager.getBounceState(2) == 3 ) {
				layoutManager.setBounds(0, 0, 0, Math.max(0, maxOffset - recyclerView.getHeight()));
			}
			else {
				layoutManager.setBounds(0, baseOffset, 0, Math.max(baseOffset, maxOffset - recyclerView.getHeight()));
			}
		}
	}

    public void selectTab(int idx) {
        RelativeLayout headerView = (RelativeLayout) getView().findViewById(R.id.rl_header);

		// This switch still reads the old tabIndex, so the previous tab's button is dimmed to 15
		// sp before the index changes.
		switch ( tabIndex ) {
		case 0:
			Button myCommentsBtn = (Button) headerView.findViewById(R.id.btn_my_comments);
			myCommentsBtn.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.material_translucent_white_600));
			myCommentsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			break;
		case 1:
			Button receivedCommentsBtn = (Button) headerView.findViewById(R.id.btn_received_comments);
			receivedCommentsBtn.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.material_translucent_white_600));
			receivedCommentsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			break;
		}

		// The underline moves from 4 dp + 80 dp × old index to 4 dp + 80 dp × new index. From tab
		// 0 to tab 1 at density 3, that is 12 px to 252 px over 200 ms.
		float begin = DisplayUtils.dpToPx(this.getActivity(), 4) + tabIndex * DisplayUtils.dpToPx(this.getActivity(), 80);
		float end = DisplayUtils.dpToPx(this.getActivity(), 4) + DisplayUtils.dpToPx(this.getActivity(), 80) * idx;
		ObjectAnimator animation = ObjectAnimator.ofFloat(getView().findViewById(R.id.short_spliter), "translationX", begin, end);
		animation.setDuration(200);
		animation.start();

        tabIndex = idx;
        
		// Now reads the new index and highlights that button in white at 16 sp.
		switch ( tabIndex ) {
		case 0:
			Button myCommentsBtn = (Button) headerView.findViewById(R.id.btn_my_comments);
			myCommentsBtn.setTextColor(0xFFFFFFFF);
			myCommentsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			break;
		case 1:
			Button receivedCommentsBtn = (Button) headerView.findViewById(R.id.btn_received_comments);
			receivedCommentsBtn.setTextColor(0xFFFFFFFF);
			receivedCommentsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			break;
		}
    }

	@Override
	public void onIndexChanged(int action, int newIndex, int offset) {
		// Index 3 starts a refresh load. Action 2 passes the index and offset on to the refresh
		// header.
		if ( newIndex == 3 ) {
			loadComments(true);
		}

		if ( action == 2 ) {
			this.refreshItem.updateState(newIndex, offset);
		}
	}

	@Override
	public void onLoadMore() {
		// Loads the next page for the current tab.
		loadComments(false);
	}

    /*-----------------------------------------------------------*
     * events                                                    *
     *-----------------------------------------------------------*/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews needs getView, which onCreateView has set before this callback runs.
        super.onActivityCreated(savedInstanceState);

        // initialize controls
        initViews();
    }

    @Override
    public void onClick(View view) {
        getResources().getDisplayMetrics();

        // May be null, in which case the back button does nothing.
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);

        if ( view.getId() == R.id.btn_back ) {
            if ( navigationFragment != null ) {
                navigationFragment.popBack(true);
            }
        }
        else if ( view.getId() == R.id.btn_my_comments ) {
			// selectTab runs first so that loadComments sends and tags the request with the new
			// tab index.
			if ( tabIndex != 0 ) {
				selectTab(0);
				loadComments(true);
			}
        }
        else if ( view.getId() == R.id.btn_received_comments ) {
			if ( tabIndex != 1 ) {
				selectTab(1);
				loadComments(true);
			}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketinfo_my_comments, container, false);
    }
}
