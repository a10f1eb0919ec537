/*
 * Shows a fixed list of futures categories under four section headers and gives it a bounce scroll
 * whose range and current offset come from hard-coded row sizes, not from measuring the views.
 * onCreateView inflates the layout, then onActivityCreated calls setupViews, which gets items from
 * buildCategories and attaches the adapter, divider and bouncing layout manager. After the first
 * layout pass, updateBouncePadding sets the bounce range. The order and count of items built in
 * buildCategories must stay in step with the position thresholds in getVerticalOffset and the
 * fixed content height in updateBouncePadding, since neither reads the adapter.
 */
package com.ixmenia.future;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ixmenia.chat.OptionItem;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class FutureCategoriesFragment extends Fragment {
    /**
     * Assigned only in setupViews, so it stays null until onActivityCreated has run.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    private RecyclerView recyclerView;

    /**
     * Relies on getView(), so it can only run after onCreateView has returned the inflated layout,
     * which is why onActivityCreated calls it.
     */
    private void setupViews() {
        RelativeLayout headerView = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // On API 19 and above the header grows by the status bar height, added on top of whatever
        // height the layout gave it.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams params = headerView.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerView.setLayoutParams(params);
        }

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // The adapter holds the list from buildCategories as is, so adapter positions follow the
        // order in which that method adds items.
        adapter = new FlexibleAdapter<FlexibleItem>(buildCategories());
        recyclerView.setAdapter(this.adapter);
        // The list's own size does not change with its contents, so adapter changes need not
        // trigger a relayout of the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);

        DividerBuilder divider = new DividerBuilder(getActivity());
        // The divider is registered for the common_item_value_right row type only; the numeric
        // arguments are passed through to DividerBuilder unchanged.
        divider.addItemViewType(R.layout.common_item_value_right, 0, 1, 0, 0)
          .withEdge(false)
          .withDivider(R.drawable.v4_recyclerview_spliter)
          .withDrawOver(true);
        this.recyclerView.addItemDecoration(divider);

        // The position arithmetic in getVerticalOffset counts the section header rows, so it
        // assumes headers are displayed from the start.
        this.adapter.setDisplayHeadersAtStartUp(true);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Supplies the layout manager with the current scroll offset, computed from the first
        // visible position and fixed row heights instead of summing measured children.
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // Returns Integer.MIN_VALUE, the same value getVerticalOffset gives when it cannot
                // compute an offset.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Stays Integer.MIN_VALUE when there are no children or the first visible position
                // has no view.
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getChildCount() > 0) {
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    View child = null;
                    if (firstVisiblePosition != -1) {
                        child = layoutManager.findViewByPosition(firstVisiblePosition);
                    }
                    if (child != null) {
                        int top = layoutManager.getDecoratedTop(child);
                        int sectionHeaderHeight = DisplayUtils.dpToPx(getActivity(), 30);
                        // Each row is counted as 48dp plus one extra pixel; the header is 30dp,
                        // the same height buildCategories gives each CommonSectionHeaderItem.
                        int itemHeight = DisplayUtils.dpToPx(getActivity(), 48) + 1;
                        // Offset = headers above × header height + rows above × row height − the
                        // child's top. With headers at positions 0, 7, 20 and 33 (sections of 6,
                        // 12, 12, 12 rows), position 10 has 2 headers and 8 rows above, so with
                        // top = −20 the offset is 2×30dp + 8×row + 20. The header at 7 falls in
                        // the first branch: 1 header and 6 rows.
                        if (firstVisiblePosition == 0) {
                            offset = -top;
                        } else if (firstVisiblePosition < 8) { // global
                            offset = sectionHeaderHeight - top + itemHeight * (firstVisiblePosition - 1);
                        } else if (firstVisiblePosition < 21) { // shanghai
                            offset = 2 * sectionHeaderHeight - top + itemHeight * (firstVisiblePosition - 2);
                        } else if (firstVisiblePosition < 34) { // dalian
                            offset = 3 * sectionHeaderHeight - top + itemHeight * (firstVisiblePosition - 3);
                        } else { // zhengzhou
                            offset = 4 * sectionHeaderHeight - top + itemHeight * (firstVisiblePosition - 4);
                        }
                    }
                }
                return offset;
            }
        });

        // Measured height is only known after layout, so the bounce range is set on the first
        // global layout, and the listener removes itself at once so it runs a single time.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBouncePadding();
            }
        });
    }

    /**
     * Builds 42 rows in four sections of 6, 12, 12 and 12. Each row wraps an OptionItem whose key
     * is the category name and whose label is one or more comma-separated codes. Insertion order
     * fixes the adapter positions that getVerticalOffset depends on.
     */
    private List<FlexibleItem> buildCategories() {
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();

        CommonSectionHeaderItem sectionHeaderItem = new CommonSectionHeaderItem("全球期货", "", DisplayUtils.dpToPx(getActivity(), 30), 0);
        OptionItem item = new OptionItem();
        item.key = "贵金属";
        item.label = "hf_GC,hf_SI,hf_XAG,hf_XAU,hf_XPD,hf_XPT";
        // Only the six rows of the first section set selected to true; the other rows keep
        // OptionItem's default.
        item.selected = true;
        // Every row of a section gets the same header object; a new header is created only when
        // the next section starts.
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "全球股指期货";
        item.label = "hf_DJS,hf_ES,hf_NAS";
        item.selected = true;
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "外汇期货";
        item.label = "hf_BP,hf_CD,hf_DXF,hf_EC,hf_JY,hf_SF";
        item.selected = true;
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "工业品";
        item.label = "hf_CAD,hf_AHD,hf_ZSD,hf_PBD,hf_NID,hf_SND,hf_HG,hf_TRB";
        item.selected = true;
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "农产品";
        item.label = "hf_BO,hf_C,hf_LHC,hf_S,hf_SB,hf_SM,hf_W";
        item.selected = true;
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "能源";
        item.label = "hf_CL,hf_NG,hf_OIL";
        item.selected = true;
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        // From here the shared header changes, so the following twelve rows belong to the second
        // section.
        sectionHeaderItem = new CommonSectionHeaderItem("上海交易所", "", DisplayUtils.dpToPx(getActivity(), 30), 0);
        item = new OptionItem();
        item.key = "螺钢";
        item.label = "RB";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "线材";
        item.label = "WR";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "热卷";
        item.label = "HC";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "沪铜";
        item.label = "CU";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "沪铝";
        item.label = "AL";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "沪锌";
        item.label = "ZN";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "沪铅";
        item.label = "PB";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "黄金";
        item.label = "AU";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "白银";
        item.label = "AG";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "沥青";
        item.label = "BU";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "橡胶";
        item.label = "RU";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "燃油";
        item.label = "FU";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        // Third section, again twelve rows, filling positions 21 to 32 after its header at 20.
        sectionHeaderItem = new CommonSectionHeaderItem("大连交易所", "", DisplayUtils.dpToPx(getActivity(), 30), 0);
        item = new OptionItem();
        item.key = "铁矿石";
        item.label = "I";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "焦煤";
        item.label = "JM";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "焦炭";
        item.label = "J";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "PVC";
        item.label = "V";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "乙烯";
        item.label = "L";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "鸡蛋";
        item.label = "JD";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "豆油";
        item.label = "Y";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "豆一";
        item.label = "A";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "玉米";
        item.label = "C";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "豆二";
        item.label = "B";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "豆粕";
        item.label = "M";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "棕油";
        item.label = "P";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        // Last section; its header sits at position 33 and its rows at 34 to 45, matching the
        // final else branch in getVerticalOffset.
        sectionHeaderItem = new CommonSectionHeaderItem("郑州交易所", "", DisplayUtils.dpToPx(getActivity(), 30), 0);
        item = new OptionItem();
        item.key = "动力煤";
        item.label = "TC";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "玻璃";
        item.label = "FG";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "甲醇";
        item.label = "ME";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "粳稻";
        item.label = "JR";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "棉花";
        item.label = "CF";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "菜油";
        item.label = "OI";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "菜粕";
        item.label = "RM";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "菜籽";
        item.label = "RS";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "甲酸";
        item.label = "TA";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "白糖";
        item.label = "SR";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "强麦";
        item.label = "WH";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        item = new OptionItem();
        item.key = "籼稻";
        item.label = "RI";
        items.add(new FutureCategoryItem(sectionHeaderItem, item));

        return items;
    }

    /**
     * 根据内容总高度与列表可见高度设置 bounce 的范围
     */
    private void updateBouncePadding() {
        // Content height is a fixed constant rather than measured from the adapter, so changing
        // the number of sections or rows leaves it stale.
        int contentHeight = DisplayUtils.dpToPx(getActivity(), 2136) + 38;
        // Despite the variable name, this is the RecyclerView's measured height, which is non-zero
        // only because this runs after the first layout pass.
        int editTextHeight = recyclerView.getMeasuredHeight();
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        // Only the bottom bound is non-zero: content minus visible height, clamped at 0 so a list
        // taller than its content gets no downward bounce range, e.g. 1000px of content in a
        // 1200px list gives 0.
        layoutManager.setBounds(0, 0, 0, Math.max(0, contentHeight - editTextHeight));
    }

    /**
     * 生命周期函数：onActivityCreated<br>
     * <p/>
     * 初始化实例对象
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is available here, so setupViews can look up the header and RecyclerView; this
        // call builds the whole list each time the activity is created.
        this.setupViews();
    }

    /**
     * 生命周期函数：onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only passes through to the platform; no state is set up before the view exists.
        super.onCreate(savedInstanceState);
    }

    /**
     * 生命周期函数：onCreateView<br>
     *
     * @return View Fragment 的布局 View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.future_categories, container, false);
    }

    /**
     * 生命周期函数：onSaveInstanceState<br>
     * 保存实例对象的状态
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // No list state is written to the bundle; setupViews rebuilds the same fixed list when the
        // fragment is recreated.
        super.onSaveInstanceState(savedInstanceState);
    }
}
