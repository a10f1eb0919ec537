/*
 * Shows the current member's own bulletins in a bouncing RecyclerView, with pull-to-refresh at the
 * top and paging at the bottom. onActivityCreated calls initViews, which builds the header and
 * list, makes this fragment the bounce callback, adds a refresh placeholder as the first row and
 * turns on endless scrolling. A pull that reaches drag state 3 arrives through onIndexChanged as
 * loadBulletins(true); reaching the list end arrives through onLoadMore as loadBulletins(false).
 * When a response arrives, the list is replaced or extended 500 ms later, and updateListPadding
 * then recomputes the scroll bounds from a fixed row-height estimate.
 */
package com.ixmenia.bulletin;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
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

public class MyBulletinFragment extends Fragment
		implements View.OnClickListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener
{
	/**
	 * Position 0 holds the refresh placeholder. loadBulletins only scans positions 1 to count-2
	 * for bulletin rows.
	 */
	public FlexibleAdapter<FlexibleItem> adapter;
	public RecyclerView recyclerView;
	/**
	 * Header placeholder of topMarginEx height. The pull state is pushed into it through
	 * updateState, and endRefresh ends it.
	 */
	public OverscrollToRefreshItem refreshItem;

	/**
	 * Read from the "action" argument and sent as the "type" request parameter. A value of 1 picks
	 * the first title, and any other value picks the second.
	 */
	private int type;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passes false so the view is not attached here; the system adds the returned view itself.
		return inflater.inflate(R.layout.bulletin_my_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// initViews looks views up through getView(), so it must run after onCreateView has
		// returned the layout.
		initViews();
	}

	private void initViews()
	{
		// getArguments() must be non-null. A missing "action" key yields 0, which selects the
		// second title.
		type = getArguments().getInt("action");

		RelativeLayout headerLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);
		// From KitKat on, the header grows by the status bar height; for example, a 48dp header on
		// a 24dp status bar becomes 72dp.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
			params.height += DisplayUtils.getStatusBarHeight(getActivity());
			headerLayout.setLayoutParams(params);
		}

		TextView tvTitle = (TextView) headerLayout.findViewById(R.id.tv_title);
		tvTitle.setText(type == 1 ? "我的店铺公告" : "我的招标信息");

		Button btnBack = (Button) headerLayout.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
		// Starts with no items; the refresh header and the server pages are added later.
		adapter = new FlexibleAdapter<>(null);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true); //Size of RV will not change
		adapter.setStickyHeaders(true).setAnimateChanges(true);

		RecyclerView.ItemDecoration itemDecoration = new DividerBuilder(getActivity())
				.addItemViewType(R.layout.bulletin_my_item, 0, 1, 0, 0).withEdge(false);
		recyclerView.addItemDecoration(itemDecoration);

		int topMarginEx = DisplayUtils.dpToPx(getActivity(), 60);
		final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
		// This fragment receives bounce events in onIndexChanged, and 60dp is reserved at the top
		// edge.
		layoutManager.setBounceCallback(this, 0, topMarginEx, 0, 0);
		// Reports the absolute scroll distance to the layout manager. Integer.MIN_VALUE is
		// returned whenever no distance can be computed.
		layoutManager.setBounceListener(new OffsetProvider()
		{
			@Override
			public int getHorizontalOffset()
			{
				return Integer.MIN_VALUE;
			}

			@Override
			public int getVerticalOffset()
			{
				int offset = Integer.MIN_VALUE;
				if(layoutManager.getItemCount() > 0 && MyBulletinFragment.this.getActivity() != null)
				{
					View itemView = null;
					int firstPos = layoutManager.findFirstVisibleItemPosition();
					if(firstPos != RecyclerView.NO_POSITION)
						itemView = layoutManager.findViewByPosition(firstPos);

					if(itemView != null)
					{
						int topMarginEx = DisplayUtils.dpToPx(MyBulletinFragment.this.getActivity(), 60);
						int pos = layoutManager.getDecoratedTop(itemView);
						if(firstPos == 0)
							offset = -pos;
						else
						{
							// Each row above the first visible one counts as 144dp plus 1px, and
							// the header counts as 60dp. For example, at density 2 with firstPos 3
							// and top -50: 120 + 50 + 2*289 = 748.
							int itemHeight = DisplayUtils.dpToPx(MyBulletinFragment.this.getActivity(), 144) + 1;
							firstPos--;
							offset = topMarginEx - pos + firstPos * itemHeight;
						}
					}
				}
				return offset;
			}
		});

		// Runs once, after the first layout, when the list height is known and bounds can be set.
		// The listener removes itself so later layouts do not scroll the list again.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updateListPadding();

				//Scroll the refresh header out of sight.
				int offsetY = DisplayUtils.dpToPx(MyBulletinFragment.this.getActivity(), 60);
				recyclerView.scrollBy(0, offsetY);
			}
		});

		//List top placeholder.
		refreshItem = new OverscrollToRefreshItem(topMarginEx);
		// Added before any data, so it stays at position 0.
		adapter.addScrollableHeader(refreshItem);

		// The page size of 20 is also sent as request_count. This fragment's onLoadMore is called
		// when the end is reached.
		adapter.setEndlessScrollEnabled(true) //Enable Swipe
				.setEndlessPageSize(20)
				.setEndlessScrollListener(this, new LoadMoreItem())
				.setTopEndless(false);
	}

	private void updateListPadding()
	{
		if(getActivity() == null)
			return;

		getActivity().getResources().getDisplayMetrics();

		//Top margin exists.
		int topMarginEx = DisplayUtils.dpToPx(getActivity(), 60);
		//Bottom margin  item.
		int bottomMarginEx = DisplayUtils.dpToPx(getActivity(), 40);

		// Estimated content height. At density 2 with 7 items: 120 + 80 + 5*289 = 1645, and in a
		// 1000px container the bottom bound becomes 645.
		int listHeight = topMarginEx + bottomMarginEx;
		if(adapter.getItemCount() > 2)
			listHeight += (adapter.getItemCount() - 2) * (DisplayUtils.dpToPx(getActivity(), 144) + 1);

		int containerHeight = recyclerView.getHeight();
		BounceLinearLayoutManager layoutManager =
				(BounceLinearLayoutManager) recyclerView.getLayoutManager();
		// When getBounceState(2) returns 3, the top bound is 0, so the refresh header can be
		// scrolled into view. Otherwise the top bound is topMarginEx, and the bottom bound is
		// never below it.
		if(layoutManager.getBounceState(2) == 3)
			layoutManager.setBounds(0, 0, 0, Math.max(0, listHeight - containerHeight));
		else
			layoutManager.setBounds(0, topMarginEx, 0, Math.max(topMarginEx, listHeight - containerHeight));
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btn_back)
		{
			// Goes back through the host activity's navigation fragment; if that fragment is
			// absent, the click does nothing.
			NavigationFragment fragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
			if(fragment != null)
				fragment.popBack(true);
		}
	}

	private void loadBulletins(final boolean forRefresh)
	{
		// Needs an attached activity. Without network no request is made, and the refresh or
		// load-more is ended.
		MyApplication app = (MyApplication) this.getActivity().getApplicationContext();
		if(!NetworkUtil.isNetworkAvailable(getActivity()))
		{
			if(forRefresh)
			{
				// Called from onIndexChanged while the pull is still being settled, so the release
				// waits until that has ended.
				refreshItem.endRefresh(recyclerView);
			}
			else
			{
				adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
				updateListPadding();
			}
			return;
		}

		String excludeIds = "";
		// A refresh sends "0" so that nothing is excluded. Load-more sends the ids already listed,
		// skipping the first and last positions; for example, ids 5 and 9 give "5,9", and no
		// bulletin rows gives "0".
		if(forRefresh)
			excludeIds = "0";
		else
		{
			for(int i = 1; i < adapter.getItemCount() - 1; ++i)
			{
				if(adapter.getItem(i) instanceof MyBulletinItem)
				{
					MyBulletinItem item = (MyBulletinItem) adapter.getItem(i);
					excludeIds += String.format("%d,", item.bulletin.getIntValue("id"));
				}
			}

			// Drops the trailing comma left by the loop.
			if(excludeIds.length() > 0)
				excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
			else
				excludeIds = "0";
		}

		DeviceToken deviceTokenObj = DeviceToken.load();
		// When no token is stored, an empty string is sent.
		String deviceToken = deviceTokenObj == null ? "" : deviceTokenObj.deviceToken;

		HttpTask task = new HttpTask()
		{
			protected void onResponse(HttpResponse response)
			{
				if(getActivity() != null) //Skip if the fragment was detached meanwhile.
				{
					final List<FlexibleItem> items = new ArrayList<>();
					// Reads back the "flag" put into the request's header bundle, to choose
					// between replacing and appending.
					boolean isRefresh = response.headers.getBoolean("flag");
					if(response.body != null && response.body.length() > 0)
					{
						JSONArray array = null;
						try
						{
							// A parse failure is only printed. The empty item list still ends the
							// refresh or load-more below.
							array = JSON.parseArray(response.body);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						if(array != null && array.size() > 0)
						{
							for(int i = 0; i < array.size(); ++i)
							{
								JSONObject object = array.getJSONObject(i);
								MyBulletinItem item = new MyBulletinItem(object);
								items.add(item);
							}
						}
					}

					if(isRefresh)
					{
						BounceLinearLayoutManager layoutManager =
								(BounceLinearLayoutManager) recyclerView.getLayoutManager();
						// Releases the held pull and moves the placeholder to state 4. The data
						// set is swapped 500 ms later, and then the bounds are recomputed for the
						// new count.
						layoutManager.releaseBounce(2);

						refreshItem.updateState(4, 0);
						recyclerView.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								adapter.updateDataSet(items);
								updateListPadding();
							}
						}, 500);
					}
					else
					{
						recyclerView.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// An empty list also ends the load-more, and the bounds are then
								// refreshed.
								adapter.onLoadMoreComplete(items);
								updateListPadding();
							}
						}, 500);
					}
				}
			}

			@Override
			protected void onPostExecute(HttpTask.HttpResponse o)
			{
				onResponse(o);
			}
		};

		String url = app.getApiBaseUrl() + "api/Bulletin/GetBulletins";
		HashMap<String, String> params = new HashMap<>();
		try
		{
			params.put("cur_member_id", Long.toString(app.member.memberId));
			params.put("member_id", Long.toString(app.member.memberId));
			params.put("keyword", "");
			params.put("type", Integer.toString(type));
			params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
			params.put("exclude_ids", excludeIds);
			params.put("device_type", "1");
			params.put("device_token", deviceToken);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		Bundle headers = new Bundle();
		headers.putBoolean("flag", forRefresh);
		HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, headers)
				.setUserAgent(DeviceInfo.describeDevice());
		// Uses the thread-pool executor so this request is not queued behind other AsyncTasks on
		// the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	@Override
	public void onLoadMore()
	{
		loadBulletins(false);
	}

	@Override
	public void onIndexChanged(int bounceState, int dragState, int distant)
	{
		// Drag state 3 starts a refresh load. Bounce state 2 forwards the drag state and distance
		// to the placeholder so it can redraw.
		if(dragState == 3)
			loadBulletins(true);

		if(bounceState == 2)
		{
			refreshItem.updateState(dragState, distant);
		}
	}
}
