/*
 * Shows the subcategories of one trade category in a bouncing grid. The category JSON passed in
 * the arguments under "category" supplies the title and the parent id, and the parent id sets the
 * column count: 4 for ids up to 3, and 2 above that. setupViews runs from onActivityCreated and
 * builds the adapter with a single 20dp header. It then wires the layout manager's span lookup,
 * offset provider and scroll bounds, and starts loadCategories. The HTTP result becomes category
 * cells that are padded to full rows and swapped into the adapter, after which updateBounds
 * recomputes how far the grid may scroll.
 */
package com.ixmenia.publish;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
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
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishCategoryFragment extends Fragment implements View.OnClickListener {
	private TextView titleView;
	private RecyclerView recyclerView;
	/**
	 * Starts with only the header item from buildItems, and updateDataSet replaces its contents
	 * once categories load. The span lookup, the offset provider and updateBounds all read it.
	 */
	public FlexibleAdapter<FlexibleItem> adapter;
	
	private void setupViews() {
		RelativeLayout headerView = (RelativeLayout)getView().findViewById(R.id.rl_header);
		// On API 19 and later the header's layout height grows by the status bar height, added to
		// the existing height rather than replacing it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ViewGroup.LayoutParams params = headerView.getLayoutParams();
			params.height += DisplayUtils.getStatusBarHeight(getActivity());
			headerView.setLayoutParams(params);
		}
		
		Button backButton = (Button)headerView.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		Bundle args = getArguments();
		// The arguments must hold a JSONObject under "category" with "text" and "id". Without them
		// this line or the next throws.
		final JSONObject category = (JSONObject)args.getSerializable("category");
		titleView = (TextView)getView().findViewById(R.id.tv_title);
		titleView.setText(category.getString("text"));
		final int categoryParentId = category.getIntValue("id");
		
		this.recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
		this.adapter = new FlexibleAdapter<>(buildItems());
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		this.adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);
		// Registers 20dp of spacing for common_item_label items, edges included. updateBounds
		// counts the same 20dp after the rows.
		DividerBuilder builder = new DividerBuilder(getActivity())
				.addItemViewType(R.layout.common_item_label, 0 , 0, 0, DisplayUtils.dpToPx(getActivity(), 20.0f)).withEdge(true);
		recyclerView.addItemDecoration(builder);
		
		// Parent ids 1 to 3 get four columns and larger ids get two. The same rule is repeated in
		// getVerticalOffset, updateBounds and onPostExecute, so a change must be made in all four
		// places.
		int tempSpanCount = 4;
		if (categoryParentId > 3)
			tempSpanCount = 2;
		final int spanCount = tempSpanCount;
		final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// Each item reports its own width in spans, given the column count and its
				// position.
				return adapter.getItem(position).getSpanSize(spanCount, position);
			}});
		layoutManager.setOffsetProvider(new OffsetProvider() {

			@Override
			public int getHorizontalOffset() {
				return Integer.MIN_VALUE;
			}

			// scroll offset derived from the first visible item's row
			@Override
			public int getVerticalOffset() {
				// Integer.MIN_VALUE is returned unchanged when the list is empty or no view exists
				// for the first visible position.
				int resolve = Integer.MIN_VALUE;
				
				if (layoutManager.getItemCount() > 0) {
					int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
					View firstVisibleView = null;
					if (firstVisiblePos != RecyclerView.NO_POSITION) {
						firstVisibleView = layoutManager.findViewByPosition(firstVisiblePos);
					}
					Bundle args = getArguments();
					final JSONObject category = (JSONObject)args.getSerializable("category");
					final int categoryParentId = category.getIntValue("id");
					int spanCount = 4;
					if (categoryParentId > 3)
						spanCount = 2;
					if (firstVisibleView != null) {
						resolve = layoutManager.getDecoratedTop(firstVisibleView);
						float firstVisibleItemOffsetY = DisplayUtils.dpToPx(getActivity(), 20.0f);
						int funcHeight = DisplayUtils.dpToPx(getActivity(), 40.0f);
						// Position 0 is the 20dp header, so its offset is just how far its top has
						// moved up. Later positions sit in 40dp rows after the header. For
						// example, position 9 with four columns gives (9 - 1) / 4 = 2 rows, so 2 ×
						// 40dp + 20dp minus the view's top, with 0.5 added before the int cast.
						if (firstVisiblePos == 0)
							resolve = (int)(-resolve + 0.5f);
						else
							resolve = (int)((firstVisiblePos - 1) / spanCount * funcHeight + firstVisibleItemOffsetY - resolve + 0.5f);
					}
				}
				return resolve;
			}});
		// Runs after the first layout, when the RecyclerView has a real height, and removes itself
		// first so later layouts do not call updateBounds again. The API 16 check picks the
		// removal method that exists on that version.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				updateBounds();
			}});
				
		loadCategories();
	}
	
	/**
	 * Sets the lowest scroll bound to how much taller the grid content is than the RecyclerView,
	 * or 0 when the content fits.
	 */
	private void updateBounds() {
		Bundle args = getArguments();
		final JSONObject category = (JSONObject)args.getSerializable("category");
		final int categoryParentId = category.getIntValue("id");
		int spanCount = 4;
		if (categoryParentId > 3)
			spanCount = 2;
		
		int funcHeight = DisplayUtils.dpToPx(getActivity(), 20.0f);
		if (adapter.getCurrentItems().size() > 1) {
			// Adds one 40dp row per started group of spanCount cells, then 20dp after them. For
			// example, 7 items in four columns leave 6 cells: 6 / 4 = 1 with a remainder, so 2
			// rows, giving 20 + 80 + 20 = 120dp.
			funcHeight += ((adapter.getCurrentItems().size() - 1) / spanCount + ((adapter.getCurrentItems().size() - 1) % spanCount == 0 ? 0 :1)) * DisplayUtils.dpToPx(getActivity(), 40.0f);
			funcHeight += DisplayUtils.dpToPx(getActivity(), 20.0f);
		}
		
		// getHeight is 0 before the first layout, which is why the first call waits for the global
		// layout listener.
		int recyclerViewHeight = recyclerView.getHeight();
		int minOffsetY = Math.max(0, funcHeight - recyclerViewHeight);
        BounceGridLayoutManager layoutManager = (BounceGridLayoutManager)recyclerView.getLayoutManager();
        layoutManager.setBounds(0, 0, 0, minOffsetY);
	}
	
	/**
	 * Returns a fresh list holding only a blank 20dp header in the light background colour.
	 * onPostExecute starts from it, so each data set keeps the header at position 0, as
	 * getVerticalOffset and updateBounds assume.
	 */
	private List<FlexibleItem> buildItems() {
		List<FlexibleItem> items = new ArrayList<FlexibleItem>();

		int sectionHeaderHeight = DisplayUtils.dpToPx(getActivity(), 20.0f);
		CommonSectionHeaderItem header = new CommonSectionHeaderItem("", "", sectionHeaderHeight,
				ContextCompat.getColor(getActivity(), R.color.main_background_light));
		items.add(header);
		
		return items;
	}
	
	/**
	 * Posts member_id and parent_id to the trade class list endpoint on the thread pool executor.
	 * With no network nothing is requested and the grid keeps only its header.
	 */
	private void loadCategories() {
		final MyApplication app = (MyApplication)getActivity().getApplicationContext();
		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			HttpTask task = new HttpTask() {

				@Override
				protected void onPostExecute(HttpTask.HttpResponse response) {
					// The answer can arrive after the user has left this screen.
					if (getActivity() == null)
						return;
					// An empty body or an empty array leaves the current items as they are.
					if (response.body != null && response.body.length() > 0) {
						JSONArray categories = JSON.parseArray(response.body);
						if (categories != null && categories.size() > 0) {
						    Bundle args = getArguments();
							final JSONObject category = (JSONObject)args.getSerializable("category");
							final int categoryParentId = category.getIntValue("id");
							int spanCount = 4;
							if (categoryParentId > 3)
								spanCount = 2;

							final List<FlexibleItem> items = buildItems();
							for (int index = 0; index < categories.size(); ++index) {
								JSONObject item = categories.getJSONObject(index);
								FlexibleItem categoryItem = new CategoryCollectionItem(item);
								items.add(categoryItem);
							}
							
							// pad the last row with empty cells
							if (categories.size() % spanCount != 0) {
								// For example, 5 categories in four columns leave 5 % 4 = 1 cell
								// in the last row, so 3 cells built with null bring the total to
								// 8.
								int testSize = spanCount - categories.size() % spanCount;
								for (int index = 0; index < testSize; ++index) {
									FlexibleItem categoryItem = new CategoryCollectionItem(null);
									items.add(categoryItem);
								}
							}
							// The swap happens 500 ms later on the UI thread. The activity is
							// checked again because the fragment can be detached during the delay,
							// and updateBounds follows because the row count has changed.
							recyclerView.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null)
										return;
									adapter.updateDataSet(items);
									updateBounds();
								}}, 500);
						}
					}
				}};
			String url = app.getApiBaseUrl() + "api/TradeLead/GetMyTradeClassList";
			Bundle args = getArguments();
			JSONObject category = (JSONObject)args.getSerializable("category");
			int categoryId = category.getIntValue("id");
			HashMap<String, String> fields = new HashMap<String, String>();
			// If filling a field throws, the trace is printed and the request is still sent with
			// whatever fields were already added.
			try {
				fields.put("member_id", Long.toString(app.member.memberId));
				fields.put("parent_id", Integer.toString(categoryId));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, fields).setUserAgent(DeviceInfo.describeDevice());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setupViews();
	}

	@Override
	public void onClick(View view) {
		// Pops the navigation stack only when the navigation fragment is found; other clicks are
		// ignored.
		if (view.getId() == R.id.btn_back) {
			NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
			if (navigationFragment != null)
				navigationFragment.popBack(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.publish_tradelead_category_collection, container, false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
