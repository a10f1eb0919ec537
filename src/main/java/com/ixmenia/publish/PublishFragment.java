/*
 * Shows the publish menu as a 12-span bouncing grid in two sections: seven category cells plus one
 * blank cell under the first header, and three shop cells under the second. setupViews runs from
 * onActivityCreated and installs the adapter, spacing and span lookup. It also adds an offset
 * provider whose row heights are fixed to the layout of buildItems, then sets the scroll bound
 * once the first layout gives the RecyclerView a height. The header button opens the member's own
 * publications, or the login overlay when no member is signed in.
 */
package com.ixmenia.publish;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.tradelead.MyPublishFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class PublishFragment extends Fragment implements View.OnClickListener {
	private RecyclerView recyclerView;
	public FlexibleAdapter<FlexibleItem> adapter;
	
	private void setupViews() {
		RelativeLayout headerView = (RelativeLayout)getView().findViewById(R.id.rl_header);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ViewGroup.LayoutParams params = headerView.getLayoutParams();
			params.height += DisplayUtils.getStatusBarHeight(getActivity());
			headerView.setLayoutParams(params);
		}
		
		Button myPublishButton = (Button)headerView.findViewById(R.id.btn_my_publish);
		myPublishButton.setOnClickListener(this);
		
		this.recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
		adapter = new FlexibleAdapter<>(buildItems());
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		adapter.setStickyHeaders(true);
		int spacingSize = DisplayUtils.dpToPx(getActivity(), 8.0f);
		// Publish cells get 8dp of spacing and section headers a raw 2. getVerticalOffset and the
		// bound calculation add these same amounts, so changing them here means changing those
		// too.
		recyclerView.addItemDecoration(new DividerBuilder(getActivity()).addItemViewType(R.layout.publish_item, 0 , 0, 0, spacingSize).withEdge(true));
		recyclerView.addItemDecoration(new DividerBuilder(getActivity()).addItemViewType(R.layout.common_item_section_header, 0, 0, 0, 2).withEdge(true));
		adapter.setDisplayHeadersAtStartUp(true);
		
		// Twelve spans let items of span size 3 sit four to a row and items of span size 4 sit
		// three to a row.
		final int spanCount = 12;
		final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				return adapter.getItem(position).getSpanSize(spanCount, position);
			}});
		layoutManager.setOffsetProvider(new OffsetProvider() {

			@Override
			public int getHorizontalOffset() {
				return Integer.MIN_VALUE;
			}

			// scroll offset derived from the first visible item and the fixed row heights
			@Override
			public int getVerticalOffset() {
				// Integer.MIN_VALUE is kept when nothing is visible or the first visible position
				// is outside 0 to 12.
				int resolve = Integer.MIN_VALUE;
				
				if (layoutManager.getItemCount() > 0) {
					View firstVisibleView = null;
					int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
					if (firstVisiblePos != RecyclerView.NO_POSITION) {
						firstVisibleView = layoutManager.findViewByPosition(firstVisiblePos);
					}
					
					if (firstVisibleView != null) {
						int viewOffset = layoutManager.getDecoratedTop(firstVisibleView);
						int sectionHeaderHeight = DisplayUtils.dpToPx(getActivity(), 44.0f) + 2;
						int funcHeight = DisplayUtils.dpToPx(getActivity(), 90.0f);
						// The cases follow the fixed item order: 0 is the first header, 1 to 4 and
						// 5 to 8 are the two rows of the first section, 9 is the second header,
						// and 10 to 12 are the shop row. Each case adds the heights above it and
						// subtracts the view's top. For example, at 2px per dp, position 6 with
						// its top at -30 gives 90 + 180 + 30 = 300.
						switch (firstVisiblePos) {
						case 0: {
							resolve = (int)(-viewOffset + 0.5f);
						}
							break;
						case 1:					
						case 2: 
						case 3:
						case 4: {
							resolve = sectionHeaderHeight - viewOffset;
						}
							break;
						case 5:
						case 6:
						case 7:
						case 8: {
							resolve = sectionHeaderHeight + funcHeight - viewOffset;
						}
							break;
						case 9: {
							resolve = sectionHeaderHeight + funcHeight * 2 - viewOffset;
						}
							break;
						case 10:
						case 11:
						case 12: {
							resolve = sectionHeaderHeight + funcHeight * 2 + sectionHeaderHeight + DisplayUtils.dpToPx(getActivity(), 8.0f) - viewOffset;
						}
							break;
						}
					}
				}
				return resolve;
			}});
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removed first so this runs only once, after the first layout has measured the
				// list.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				// The bound uses a content height taken from the fixed layout. It counts two 44dp
				// headers, three 90dp rows (two from the eight first-section cells at four per
				// row, one from the three shop cells) and two margins of 8dp plus 2. For example,
				// at 2px per dp, 176 + 540 + 36 = 752, so a 700px-tall list may scroll 52px and a
				// taller one not at all.
				int sectionHeaderHeight = DisplayUtils.dpToPx(getActivity(), 44.0f);
				int funcHeight = DisplayUtils.dpToPx(getActivity(), 90.0f);
				int marginHeight = DisplayUtils.dpToPx(getActivity(), 8.0f) + 2;
				int contentHeight =  sectionHeaderHeight * 2 + funcHeight * 3 + marginHeight * 2;
				int recyclerViewHeight = recyclerView.getMeasuredHeight();
				int minOffsetY = Math.max(0, contentHeight - recyclerViewHeight);
				
		        BounceGridLayoutManager layoutManager = (BounceGridLayoutManager)recyclerView.getLayoutManager();
		        layoutManager.setBounds(0, 0, 0, minOffsetY);
			}});
	}
	
	/**
	 * Item order matters, because the offset provider and PublishItem's click handler both map
	 * adapter positions to these entries, so inserting or moving an item shifts their cases. The
	 * first argument is the span size and the last two are the drag and swipe flags. The blank
	 * cell with icon 0 completes the first section's second row.
	 */
	private List<FlexibleItem> buildItems() {
		List<FlexibleItem> items = new ArrayList<FlexibleItem>();

		int sectionHeaderHeight = DisplayUtils.dpToPx(getActivity(), 44.0f);
		CommonSectionHeaderItem header = new CommonSectionHeaderItem("供求信息", "", sectionHeaderHeight, -1, true, true);
		items.add(new PublishItem(3, R.drawable.publish_steel, "钢铁", true, false, header));
		items.add(new PublishItem(3, R.drawable.publish_metal, "有色金属", true, false, header));
		items.add(new PublishItem(3, R.drawable.publish_alloy, "铁合金", true, false, header));
		items.add(new PublishItem(3, R.drawable.publish_device, "设备", true, false, header));
		items.add(new PublishItem(3, R.drawable.publish_plastics, "塑料", false, true, header));
		items.add(new PublishItem(3, R.drawable.publish_paper, "纸", false, true, header));
		items.add(new PublishItem(3, R.drawable.publish_logistics, "物流信息", false, true, header));
		items.add(new PublishItem(3, 0, "", false, true, header));
		
		header = new CommonSectionHeaderItem("店铺信息", "", sectionHeaderHeight, -1, true, true);
		items.add(new PublishItem(4, R.drawable.publish_product, "店铺商品", true, true, header));	
		items.add(new PublishItem(4, R.drawable.publish_bulletin, "店铺公告", true, true, header));
		items.add(new PublishItem(4, R.drawable.publish_bidding, "招标信息", true, true, header));
			
		return items;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setupViews();
	}

	@Override
	public void onClick(View view) {
		Activity activity = (Activity)view.getContext();
		MyApplication app = (MyApplication)activity.getApplicationContext();
		NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
		FragmentManager manager = navigationFragment.getCurrentManager();
		if (view.getId() == R.id.btn_my_publish) {
			// A member id above 0 counts as signed in; otherwise the login overlay slides up
			// instead.
			if (app.member.memberId > 0L) {
				String tag = MyPublishFragment.class.getName();
				// An existing MyPublishFragment under the same tag in the current manager is
				// reused rather than creating a second one.
				MyPublishFragment fragment = (MyPublishFragment)manager.findFragmentByTag(tag);
				if (fragment == null)
					fragment = new MyPublishFragment();
				
				navigationFragment.pushFragment(fragment, tag);
			} else {
				Intent intent = new Intent(activity, LoginOverlayerActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(
						R.anim.activity_push_bottom_in, R.anim.activity_fixed);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.publish, container, false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
