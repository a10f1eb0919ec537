/*
 * Shows one level of an area tree as a list and lets the user drill down through it, keeping the
 * chosen path in selectedAreas, one area per level from the top. onActivityCreated reads the
 * arguments, binds the views and calls setupViews, which builds the adapter, the dividers and a
 * bouncing layout manager, then loads the children of rootId. loadAreas refills the adapter and
 * recomputes the scroll bound, while popToArea trims the path back to a given area and reloads the
 * level that contains it. Done stores the path in the application's pendingExtras under
 * fragmentTag and pops back; Back only pops.
 */
package com.ixmenia.system;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.area.Area;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectAreaFragment extends Fragment implements View.OnClickListener

{

	@BindView(R.id.recycler_view)
	public RecyclerView mRecyclerView;
	@BindView(R.id.btn_done)
	public Button btnDone;
	@BindView(R.id.btn_back)
	public Button btnBack;
	public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;

	private int level;
	private int rootId;

	/**
	 * Chosen path from the top level down, with the current selection last. Rows and crumbs read
	 * it while binding, so it has to be changed before the adapter is refreshed.
	 */
	public List<Area> selectedAreas;

	/**
	 * Key under which Done writes its result bundle into the application's pendingExtras.
	 */
	private String fragmentTag;
	private int tag=0;

	private void setupViews()
	{
		RelativeLayout topview=(RelativeLayout)getView().findViewById(R.id.rl_header);

		// On KitKat and later the header is made taller by the status bar height; earlier versions
		// keep the height from the layout.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			ViewGroup.LayoutParams params=topview.getLayoutParams();
			params.height=params.height+ DisplayUtils.getStatusBarHeight(getActivity());
			topview.setLayoutParams(params);
		}
		this.btnBack.setOnClickListener(this);
		this.btnDone.setOnClickListener(this);

		mRecyclerView=(RecyclerView)getView().findViewById(R.id.recycler_view);
		// The adapter starts with no items; loadAreas at the end of this method fills it.
		this.adapter=new FlexibleAdapter<>(null);
		mRecyclerView.setAdapter(this.adapter);
		mRecyclerView.setHasFixedSize(true);
		// Dividers are set up only for the area row layout, drawn over the items and at the edges.
		final com.solbetec.flexibleadapter.decoration.DividerBuilder dividerBuilder = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity())
				.addItemViewType(R.layout.sys_item_select_area, 0, 1, 0, DisplayUtils.dpToPx(getActivity(), 20))
				.withEdge(true)
				.withDivider(R.drawable.v4_recyclerview_spliter)
				.withDrawOver(true);
		mRecyclerView.addItemDecoration(dividerBuilder);
		adapter.setMode(2).setAutoScroll(true).setDisplayHeadersAtStartUp(true).setAnimationOnScrolling(true);

		// The bounce listener reports the scroll offset from fixed row heights instead of
		// measuring every row.
		final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(this.mRecyclerView);
		layoutManager.setBounceListener(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {
			@Override
			public int getHorizontalOffset()
			{
				// Horizontal scrolling is not tracked, so the same Integer.MIN_VALUE as for an
				// empty list is returned.
				return Integer.MIN_VALUE;
			}

			@Override
			public int getVerticalOffset()
			{
				// Integer.MIN_VALUE is returned when getItemCount() is zero or less.
				if (layoutManager.getItemCount() <= 0)
					return Integer.MIN_VALUE;

				int pos = layoutManager.findFirstVisibleItemPosition();
				View view=null;
				if(pos!=RecyclerView.NO_POSITION)
				{
					view=layoutManager.findViewByPosition(pos);
				}
				int viewStart=layoutManager.getDecoratedTop(view);

				float headerHeight=DisplayUtils.dpToPx(getActivity(),44);//header item
				int itemheight=DisplayUtils.dpToPx(getActivity(),48)+1;

				// Row 0 is the header, so its offset is how far its top has moved above the view.
				// Later rows count the 44 dp header, then 48 dp plus a 1 px divider for each
				// earlier area row, minus the row's top. Example with 1 dp = 1 px: pos 3 with its
				// top at -10 gives 44 + 49*2 + 10 = 152.
				if (pos == 0)
				{
					return (int)( -viewStart + 0.5f);
				} else
				{
					return (int)(headerHeight+itemheight*(pos-1)- viewStart + 0.5f);
				}
			}
		});
		// The bound needs the RecyclerView's measured height, which only exists after the first
		// layout. The listener removes itself so that it runs once.
		this.mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				adjustBounceLimit();
			}
		});
		loadAreas(this.rootId);
	}

	/**
	 * Sets the bottom scroll bound to the estimated content height minus the visible height, never
	 * below 0. Example with 1 dp = 1 px: 11 current items (header plus 10 areas) give 44 + 10*49 =
	 * 534, so a 400 px view gets a bound of 134.
	 */
	private void adjustBounceLimit()
	{
		int listheight=0;
		if(adapter.getCurrentItems().size()>0)
		{
			float headerHeight=DisplayUtils.dpToPx(getActivity(),44);//header item
			int itemheight=DisplayUtils.dpToPx(getActivity(),48)+1;
			listheight=(int)headerHeight+itemheight*(adapter.getCurrentItems().size()-1);
		}
		final int bottomBound=Math.max(0, listheight -mRecyclerView.getHeight());
		BounceLinearLayoutManager manager=(BounceLinearLayoutManager)this.mRecyclerView.getLayoutManager();
		manager.setBounds(0,0,0,bottomBound);
	}

	/**
	 * Replaces the list with the children of rootId at this.level. All rows share one new header
	 * item, so no header is added when there are no children, and an empty result clears the list.
	 * Before the first layout the view height is 0, which is why setupViews also reruns the bound
	 * after layout.
	 */
	public void loadAreas(int rootId)
	{
		List<Area> areas= Area.listChildren(rootId,this.level);
		List<com.solbetec.flexibleadapter.items.FlexibleItem> items=new ArrayList<>(areas.size());
		if (areas != null && areas.size()>0)
		{
			SelectAreaHeaderItem headerItem=new SelectAreaHeaderItem(this);
			for (Area area: areas)
			{
				items.add(new SelectAreaItem(this,area,headerItem));
			}
		}
		adapter.updateDataSet(items);
		this.adjustBounceLimit();
	}

	/**
	 * Drops entries from the end of the path until areaId is last or the path is empty. It then
	 * loads the children of that area's parent, which is the second-to-last entry, or 0 at the
	 * top. Example: for the path [A, B, C], areaId B leaves [A, B] and loads A's children, and
	 * areaId A leaves [A] and loads the children of 0.
	 */
	public void popToArea(int areaId)
	{
		while (this.selectedAreas != null && this.selectedAreas.size() > 0)
		{
			Area top=this.selectedAreas.get(this.selectedAreas.size() - 1);
			if (top !=null && top.id==areaId) break;
			this.selectedAreas.remove(this.selectedAreas.size() - 1);
		}
		int parentAreaId=0;
		if (this.selectedAreas != null && this.selectedAreas.size() > 1)
		{
			parentAreaId=this.selectedAreas.get(this.selectedAreas.size() - 2).id;
		}
		this.loadAreas(parentAreaId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Arguments must be present; root_id, level and tag fall back to 0 when their keys are
		// absent.
		this.fragmentTag = getArguments().getString("fragment_tag");
		this.tag = getArguments().getInt("tag", 0);
		this.rootId = getArguments().getInt("root_id");
		this.level = getArguments().getInt("level");
		this.selectedAreas = (List<Area>) getArguments().getSerializable("areas");
		// A missing path becomes an empty list, so rows can add to it.
		if (this.selectedAreas == null)
		{
			this.selectedAreas = new ArrayList<>();
		}
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		ButterKnife.bind(this, getView());
		this.setupViews();
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.btn_back)
		{
			NavigationFragment navigator = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
			if (navigator != null)
			{
				navigator.popBack(true);
			}
		} else if (view.getId() == R.id.btn_done)
		{
			// Done does nothing until at least one area is chosen. It merges the path and tag into
			// any bundle already pending under fragmentTag, so that bundle's other keys are kept.
			if (this.selectedAreas != null && this.selectedAreas.size() > 0)
			{
				MyApplication app=(MyApplication)getActivity().getApplicationContext();
				Bundle extras=app.pendingExtras.getBundle(fragmentTag);
				if (extras==null) extras=new Bundle();
				extras.putSerializable("selectarea", ( Serializable) this.selectedAreas);
				extras.putInt("tag", this.tag);
				app.pendingExtras.putBundle(fragmentTag, extras);
				NavigationFragment navigator = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
				navigator.popBack(true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.sys_select_area, container, false);
	}
}
