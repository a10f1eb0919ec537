/*
 * Lays out subscription categories fetched from the server as rows of text chips that fill the
 * screen width, with a tab header choosing which category group to show. A tab click restyles the
 * header, then loadCategories sends a request tagged with the tab index, and the reply is dropped
 * unless that index is still selected. Replies are split into sections, each flowed into rows by
 * layoutSubscribeItems, whose returned heights add up to contentHeight. That height, plus the row
 * index and row count stored on each item, feed the bounce layout manager's scroll bounds and
 * vertical offset, so the dp constants in both places must match.
 */
package com.ixmenia.usercenter;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextPaint;
import android.util.DisplayMetrics;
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
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleHeader;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MySubscribeFragment extends Fragment implements View.OnClickListener {

    /**
     * Index of the highlighted tab, 0 to 3. loadCategories reads it to pick the parent id and to
     * tag the request, and replies are checked against it to reject stale ones.
     */
    private int selectedIndex = 0;
    /**
     * Pixel height of all laid-out sections plus a 20dp bottom margin, set when a reply is parsed.
     * The layout manager's bottom bound is this minus the list's visible height, never below zero.
     */
    private int contentHeight = 0;
    /**
     * Created with no items in setupRecyclerView and replaced wholesale by updateDataSet when a
     * reply arrives.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    private RecyclerView recyclerView;

    /**
     * layout subscribe categories starts
     */
    private int layoutSubscribeItems(List<JSONObject> items, List<FlexibleItem> layoutItems) {
        // Flows items left to right into rows, using each item's viewType as its width in pixels.
        // A row wraps when the next item plus a trailing 8dp gap would pass the screen width, and
        // the finished row's spare pixels are shared out so its widths sum to exactly totalWidth.
        // The returned height is 20dp for the header, 36dp per row and 8dp at the end, so two rows
        // give 20+72+8 = 100dp. Null or empty input yields just 8dp and adds nothing to
        // layoutItems.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int totalWidth = metrics.widthPixels;
        int defaultSpace = DisplayUtils.dpToPx(getActivity(), 8);
        int halfSpace = defaultSpace / 2;
        int lineHeight = DisplayUtils.dpToPx(getActivity(), 36);

        int rows = 0;
        List<MySubscribeItem> rowChildren = new ArrayList<>();

        int currentWidth = 0;
        int currentHeight = 0;

        if (items != null && items.size() > 0) {
            int headerHeight = DisplayUtils.dpToPx(getActivity(), 20);

            currentWidth = defaultSpace;
            // One header item per call is shared by every item of this section, and its itemCount
            // is set to the row count at the end.
            MySubscribeHeaderItem item = new MySubscribeHeaderItem();
            currentHeight = currentHeight + headerHeight;
            for (int i = 0; i < items.size(); i++) {
                JSONObject object = items.get(i);
                int itemWidth = measureTextWidth(object.getString("text"));

                // The item is built with the current row index, and that index is bumped by one if
                // the item wraps to the next row below.
                MySubscribeItem view = new MySubscribeItem(item, MySubscribeFragment.this, object, itemWidth, defaultSpace, rows);

                if (currentWidth + itemWidth + defaultSpace > metrics.widthPixels) {
                    // stretch rowChildren item widths to set width of parent
                    if (rowChildren.size() <= 0) {
                        // an item too wide for an empty row gets the parent's width
                        view.viewType = totalWidth;
                        view.isLeftAligned = true;
                        view.isRightAligned = true;

                        layoutItems.add(view);

                        // The wide item fills its row alone, so the next item starts a fresh row
                        // after the left gap.
                        currentWidth = defaultSpace;
                    } else {
                        // new line item is added with more than one item in rowChildren

                        int width = totalWidth - (rowChildren.size() + 1) * defaultSpace;
                        // width now holds the row's spare pixels: the screen width minus one 8dp
                        // gap before each item and one after the last, minus the items' widths.
                        for (int j = 0; j < rowChildren.size(); j++) {
                            // subtract total rowChildren item width (fixed width value)
                            width = width - rowChildren.get(j).viewType;
                        }
                        // extra width for each item
                        int relatived = width / rowChildren.size();

                        // set new view width of each item
                        for (int j = 0; j < rowChildren.size(); j++) {
                            MySubscribeItem child = rowChildren.get(j);
                            // Each child gains one gap plus its equal share. The first child also
                            // gets halfSpace and the last gets the rest of a gap, so with n
                            // children the row sums to totalWidth minus width % n. A single child
                            // receives both edge additions.
                            child.viewType = child.viewType + defaultSpace + relatived;

                            if (j == 0) {
                                child.isLeftAligned = true;
                                child.viewType = child.viewType + halfSpace;
                            }

                            if (j == rowChildren.size() - 1) {
                                child.isRightAligned = true;
                                child.viewType = child.viewType + (defaultSpace - halfSpace);
                            }
                        }
                        // spread the remaining pixels over the middle items
                        int remaind = width % rowChildren.size();
                        if (remaind != 0) {
                            int leftIndex;
                            int rightIndex;

                            // The width % n leftover pixels go one each to a run of children
                            // centred in the row. For n = 5 and a remainder of 2, leftIndex is 1,
                            // so children 1 and 2 each grow by one pixel, bringing the row to
                            // exactly totalWidth.
                            leftIndex = rightIndex = (rowChildren.size() - remaind) / 2;

                            for (int k = leftIndex; k < rightIndex + remaind; k++) {
                                MySubscribeItem child = rowChildren.get(k);
                                child.viewType++;
                            }
                        }
                        // add the rowChildren items
                        layoutItems.addAll(rowChildren);
                        // Cleared only after addAll, so the finished row is added in order before
                        // the wrapping item starts the next one.
                        rowChildren.clear();

                        // add this view to next line
                        view.position++;
                        // The wrapping item becomes the first child of the new row, with its row
                        // index already advanced.
                        rowChildren.add(view);

                        // Starts at space + itemWidth + space rather than space, because the view
                        // is already in the new row.
                        currentWidth = defaultSpace + itemWidth + defaultSpace;
                    }

                    // Every wrap, including the lone too-wide item, adds one 36dp line and one
                    // row.
                    currentHeight = currentHeight + lineHeight;
                    rows++; // new line, rows increased
                } else {
                    // add this rowChildren item
                    currentWidth = currentWidth + itemWidth + defaultSpace;
                    rowChildren.add(view);
                }
            }
            // layout last line
            if (rowChildren.size() > 0) {

                // Unlike a wrapped row, the last row is not stretched: each child only gains its
                // gaps, and any width still left over goes to a spacer item.
                int squareWidth = 0;
                for (int k = 0; k < rowChildren.size(); k++) {
                    MySubscribeItem child = rowChildren.get(k);
                    child.viewType = child.viewType + defaultSpace;

                    if (k == 0) {
                        child.isLeftAligned = true;
                        child.viewType = child.viewType + halfSpace;
                    }

                    if (k == rowChildren.size() - 1) {
                        child.isRightAligned = true;
                        child.viewType = child.viewType + (defaultSpace - halfSpace);
                    }

                    // sum up the row's total width
                    squareWidth = squareWidth + child.viewType;
                }

                // add the rowChildren items
                layoutItems.addAll(rowChildren);
                rowChildren.clear();

                if (squareWidth < totalWidth) {
                    // fill the rest of the row with a space item
                    MySubscribeItem spaceItem = new MySubscribeItem(item, MySubscribeFragment.this, null, totalWidth - squareWidth, defaultSpace, rows);

                    // The spacer has no JSON object and a width of totalWidth - squareWidth, for
                    // example 1080 - 700 = 380 pixels, so this row also sums to the full screen
                    // width.
                    layoutItems.add(spaceItem);
                }

                currentHeight = currentHeight + lineHeight;
                rows++; // new line, rows increased
            }

            // store the row count in the header
            item.itemCount = rows;
        }

        // Every section ends with an 8dp gap, counted even when items is empty. getVerticalOffset
        // assumes the same itemCount * 36dp + 8dp + 20dp per section.
        currentHeight = currentHeight + defaultSpace;

        return currentHeight;
    }

    /**
     * Returns the width of the text drawn at 14sp plus 16dp padding, rounded to the nearest pixel
     * by adding 0.5 before the int cast. layoutSubscribeItems uses this as an item's natural width
     * before its row is stretched.
     */
    public int measureTextWidth(String text) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(DisplayUtils.spToPx(getActivity(),14));
        int padding = DisplayUtils.dpToPx(getActivity(),16);
        int textWidth = (int) (textPaint.measureText(text) + 0.5f);
        return textWidth + padding;
    }
    /**
     * layout subscribe categories ends
     */

    /**
    header
    **/
    public void updateTabSelection(int idx) {
        // Reads selectedIndex before overwriting it, to restore the old tab's button to
        // translucent white at 15sp. The indicator then slides over 200ms from 4dp + old * 48dp to
        // 4dp + new * 48dp, so going from tab 1 to tab 3 moves it from 52dp to 148dp. Last, the
        // new tab turns white at 16sp. An index outside 0 to 3 still moves the indicator but
        // restyles no button.
        RelativeLayout header = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // reset last selected tab
        switch (selectedIndex) {
            case 0:
                Button btn0 = (Button) header.findViewById(R.id.btn_steel);
                btn0.setTextColor(ContextCompat.getColor(
                        getActivity(), R.color.material_translucent_white_600));
                btn0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            case 1:
                Button btn1 = (Button) header.findViewById(R.id.btn_metal);
                btn1.setTextColor(ContextCompat.getColor(
                        getActivity(), R.color.material_translucent_white_600));
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            case 2:
                Button btn2 = (Button) header.findViewById(R.id.btn_alloy);
                btn2.setTextColor(ContextCompat.getColor(
                        getActivity(), R.color.material_translucent_white_600));
                btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
            case 3:
                Button btn3 = (Button) header.findViewById(R.id.btn_other);
                btn3.setTextColor(ContextCompat.getColor(
                        getActivity(), R.color.material_translucent_white_600));
                btn3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                break;
        }
        // slide the indicator to the new tab
        View spliter = getView().findViewById(R.id.short_spliter);
        ObjectAnimator animator = ObjectAnimator.ofFloat(spliter, "translationX",
                new float[]{DisplayUtils.dpToPx(getActivity(), 4)+selectedIndex * DisplayUtils.dpToPx(getActivity(), 48),
                        DisplayUtils.dpToPx(getActivity(), 4)+DisplayUtils.dpToPx(getActivity(), 48) * idx});
        animator.setDuration(200);
        animator.start();

        selectedIndex = idx;
        switch (selectedIndex) {
            case 0:
                Button btn0 = (Button) header.findViewById(R.id.btn_steel);
                btn0.setTextColor(Color.WHITE);
                btn0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            case 1:
                Button btn1 = (Button) header.findViewById(R.id.btn_metal);
                btn1.setTextColor(Color.WHITE);
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            case 2:
                Button btn2 = (Button) header.findViewById(R.id.btn_alloy);
                btn2.setTextColor(Color.WHITE);
                btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            case 3:
                Button btn3 = (Button) header.findViewById(R.id.btn_other);
                btn3.setTextColor(Color.WHITE);
                btn3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
        }
    }


    /**
     * Needs the inflated view, so it runs from onActivityCreated. The recycler view and adapter
     * are set up before loadCategories so that the reply handler finds them in place.
     */
    private void setupHeader() {
        RelativeLayout header = (RelativeLayout) getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= 19) {
            // extend the header height by the status bar height
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());

            header.setLayoutParams(params);
        }
        // back button
        Button btn_back = (Button) header.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        Button btn_steel = (Button) header.findViewById(R.id.btn_steel);
        btn_steel.setOnClickListener(this);
        Button btn_metal = (Button) header.findViewById(R.id.btn_metal);
        btn_metal.setOnClickListener(this);
        Button btn_alloy = (Button) header.findViewById(R.id.btn_alloy);
        btn_alloy.setOnClickListener(this);
        Button btn_other = (Button) header.findViewById(R.id.btn_other);
        btn_other.setOnClickListener(this);

        setupRecyclerView();

        loadCategories();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // Starts with no items; the data set arrives later through updateDataSet.
        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        // The screen width in pixels goes both to the layout manager and to each item's span
        // lookup. This matches the totalWidth that layoutSubscribeItems fills each row to.
        final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, metrics.widthPixels);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItem(position).getSpanSize(metrics.widthPixels, position);
            }
        });

        // Reports the current scroll position to the bouncing layout manager. The horizontal
        // offset is always Integer.MIN_VALUE, and so is the vertical one when no item is visible.
        layoutManager.setOffsetProvider(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int verticalOffset = Integer.MIN_VALUE;

                if (layoutManager.getChildCount() > 0) {
                    View visibleView = null;
                    int index = layoutManager.findFirstVisibleItemPosition();
                    if (index != -1) {
                        visibleView = layoutManager.findViewByPosition(index);
                    }
                    if (visibleView != null) {
                        // These must match layoutSubscribeItems: 36dp lines, an 8dp closing gap
                        // and a 20dp header.
                        int rowHeight = DisplayUtils.dpToPx(getActivity(), 36);
                        int marginTop = DisplayUtils.dpToPx(getActivity(), 8);
                        int contentTop = DisplayUtils.dpToPx(getActivity(), 20);

                        int top = layoutManager.getDecoratedTop(visibleView);
                        FlexibleItem item = adapter.getItem(index);
                        // For a header at the top, the offset is how far it sits above the list's
                        // top, plus the full height of every earlier section, each itemCount *
                        // 36dp + 8dp + 20dp.
                        if (item instanceof MySubscribeHeaderItem) {
                            verticalOffset = -top;
                            for (int j = 0; j < index; j++) {
                                if (adapter.getItem(j) instanceof MySubscribeHeaderItem) {
                                    MySubscribeHeaderItem headerItem = (MySubscribeHeaderItem) adapter.getItem(j);
                                    verticalOffset = verticalOffset + headerItem.itemCount * rowHeight + marginTop + contentTop;
                                }
                            }
                        } else if (item instanceof MySubscribeItem) {
                            MySubscribeItem subscribeItem = (MySubscribeItem) item;
                            // For a chip, position is its row within its section, so the offset
                            // adds that many rows and its section's header to -top, then adds
                            // every section before its header. Example: row 1 of the second
                            // section, with top at -10px after a three-row section, gives 10px +
                            // 36dp + 20dp + (3 * 36dp + 8dp + 20dp).
                            verticalOffset = -top + subscribeItem.position * rowHeight + contentTop;

                            int headerPosition = adapter.getGlobalPositionOf((FlexibleHeader) subscribeItem.getHeader());
                            for (int j = 0; j < headerPosition; j++) {
                                if (adapter.getItem(j) instanceof MySubscribeHeaderItem) {
                                    MySubscribeHeaderItem headerItem = (MySubscribeHeaderItem) adapter.getItem(j);
                                    verticalOffset = verticalOffset + headerItem.itemCount * rowHeight + marginTop + contentTop;
                                }
                            }
                        }
                    }
                }
                return verticalOffset;
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so this runs once on the initial layout. Before any
                // reply is handled contentHeight is 0, which gives a bottom bound of 0 until the
                // reply handler sets it again.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int visibleHeight = recyclerView.getHeight();
                layoutManager.setBounds(0, 0, 0, Math.max(0, contentHeight - visibleHeight));
            }
        });
    }

    /**
     * Does nothing when no network is available: no dialog is shown and no request is sent. A
     * missing device token is sent as an empty string.
     */
    private void loadCategories() {
        MyApplication appContext = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            if (!LoadingDialogFragment.isLoadingShowing(getActivity()))
                LoadingDialogFragment.showLoading(getActivity());

            DeviceToken token = DeviceToken.load();
            String deviceToken = token==null? "":token.deviceToken;

            // Tabs 0, 1 and 2 map to parent ids 1, 2 and 3, and any other index maps to 5.
            int parentId = 1;
            if (selectedIndex == 0) {
                parentId = 1;
            } else if (selectedIndex == 1) {
                parentId = 2;
            } else if (selectedIndex == 2) {
                parentId = 3;
            } else {
                parentId = 5;
            }

            // The reply is handled on the main thread through onPostExecute.
            HttpTask mRegisterTask = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    // A null activity means the fragment is no longer attached, so the reply is
                    // ignored.
                    if (getActivity() != null) {
                        int index = response.headers.getInt("index");

                        // Requests run in parallel on the thread pool, so replies for earlier tabs
                        // can arrive late. Only the reply whose index matches the current tab
                        // dismisses the dialog and replaces the list.
                        if (index == selectedIndex) {
                            LoadingDialogFragment.dismissLoading(getActivity());

                            List<JSONObject> dataObjects = new ArrayList<JSONObject>();
                            List<FlexibleItem> layoutItems = new ArrayList<>();

                            // Shadows the field; the total is written back to it through
                            // MySubscribeFragment.this once all sections are laid out.
                            int contentHeight = 0;

                            if (response.body != null && response.body.length() > 0) {
                                JSONArray data = JSON.parseArray(response.body);
                                if (data != null && data.size() > 0) {
                                    for (int i = 0; i < data.size(); i++) {
                                        JSONObject object = data.getJSONObject(i);
                                        int subNum = object.getIntValue("children_count");
                                        // Each entry with children becomes its own section with
                                        // its own header. Entries whose children_count is positive
                                        // but whose children array is missing or empty add
                                        // nothing.
                                        if (subNum > 0) {
                                            JSONArray children = object.getJSONArray("children");
                                            if (children!=null && children.size() > 0) {
                                                List<JSONObject> subDataObjects = new ArrayList<JSONObject>(children.size());
                                                for (int j = 0; j < children.size(); j++) {
                                                    JSONObject child = children.getJSONObject(j);
                                                    subDataObjects.add(child);
                                                }
                                                if (subDataObjects!=null && subDataObjects.size() > 0) {
                                                    contentHeight = contentHeight + layoutSubscribeItems(subDataObjects, layoutItems);
                                                }
                                            }
                                        } else {
                                            // Entries without children are gathered here and laid
                                            // out together as one last section, after all the
                                            // parent sections.
                                            dataObjects.add(object);
                                        }
                                    }
                                    if (dataObjects!=null && dataObjects.size() > 0) {
                                        contentHeight = contentHeight + layoutSubscribeItems(dataObjects, layoutItems);
                                    }
                                }
                            }

                            contentHeight = contentHeight + DisplayUtils.dpToPx(getActivity(), 20);

                            MySubscribeFragment.this.contentHeight = contentHeight;

                            // The adapter update and the new bounds wait 300ms and read the field,
                            // not the local total.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.updateDataSet(layoutItems);
                                    final BounceGridLayoutManager layoutManager = (BounceGridLayoutManager) recyclerView.getLayoutManager();
                                    int visibleHeight = recyclerView.getHeight();
                                    layoutManager.setBounds(0, 0, 0, Math.max(0, MySubscribeFragment.this.contentHeight - visibleHeight));
                                }
                            }, 300);
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    onResponse(result);
                }
            };

            String url = appContext.getApiBaseUrl() + "api/Category/GetArticleClass";

            // Sends the member id, parent id, device type "1" and device token. If building these
            // throws, the trace is printed and the request still goes out with whatever was
            // already put.
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(appContext.member.memberId));
                params.put("parent_id", Integer.toString(parentId));
                params.put("device_type", "1");
                params.put("device_token", deviceToken);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The tab index travels in the request's session bundle and is read back from the
            // reply's headers under the same key, "index".
            Bundle sessions = new Bundle();
            sessions.putInt("index", selectedIndex);

            HttpTask.HttpRequest[] requests = new HttpTask.HttpRequest[] {
                    new HttpTask.HttpRequest(url, params, sessions).setUserAgent(DeviceInfo.describeDevice())
            };

            // Uses the thread pool executor, so several tab requests may be in flight at once.
            mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
        }
    }

    /**
     * Fragment implements
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the controls are looked up later through
        // getView().
        return inflater.inflate(R.layout.uc_my_subscribe, container, false);
    }

    /**
     * setupHeader calls getView(), so it runs here, after onCreateView has returned the view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupHeader();
    }

    /**
     * View.OnClickListener implements
     */
    @Override
    public void onClick(View v) {
        // Back pops the navigation fragment's stack if that fragment is present. Pressing the tab
        // that is already selected does nothing. Otherwise the header is restyled first, because
        // loadCategories reads the new selectedIndex.
        if (v.getId() == R.id.btn_back) {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null)
                navigationFragment.popBack(true);
        } else if (v.getId() == R.id.btn_steel) {
            if (selectedIndex != 0) {
                updateTabSelection(0);
                loadCategories();
            }
        } else if (v.getId() == R.id.btn_metal) {
            if (selectedIndex != 1) {
                updateTabSelection(1);
                loadCategories();
            }
        } else if (v.getId() == R.id.btn_alloy) {
            if (selectedIndex != 2) {
                updateTabSelection(2);
                loadCategories();
            }
        } else if (v.getId() == R.id.btn_other) {
            if (selectedIndex != 3) {
                updateTabSelection(3);
                loadCategories();
            }
        }
    }
}
