/*
 * Full-screen line chart of one category's price index, drawn by hand on a DrawingView rather than
 * by RecyclerView items. Its data comes either from the intent's "nodes" extra or from POST
 * requests; each network batch is put ahead of the nodes already held, and dragging past the left
 * edge asks for another batch. The horizontal RecyclerView with its BounceLinearLayoutManager
 * supplies only the scroll offset: refreshAxis turns that offset into the visible index range and
 * its min/max price, and pointAt maps any node to screen pixels from offset, scale, itemWidth and
 * that range. Pinch zoom changes scale around the focus point, and a long press selects the
 * nearest visible node until the finger lifts. initYAxisLabels must run before any data is bound,
 * because it sets the grid sizes, labels and itemWidth that relayout and refreshAxis read.
 */
package com.ixmenia.tradeindex;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.intercepttouch.InterceptTouchFrameLayout;
import com.solbetec.widget.intercepttouch.OnInterceptTouchListener;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FullScreenTradeIndexActivity extends Activity implements View.OnClickListener, View.OnTouchListener, DrawingView.DrawingViewListener, OnInterceptTouchListener {
    // [s:视图]
    private DrawingView chartView;
    public FlexibleAdapter<FlexibleItem> adapter;
    private TextView priceText;
    private TextView dateText;
    private TextView selectedText;
    private TextView dateLabel;
    private TextView priceLabel;
    public LinearLayout yAxisContainer;
    /**
     * Holds gridLineCount + 1 labels, top to bottom, stepping from maxPrice down to minPrice.
     */
    private List<TextView> yLabels;
    private RecyclerView chartRecyclerView;
    // [e:视图]

    // [s:布局参数]
    private JSONObject category;
    /**
     * Chart data, one JSONObject per node with "id", "price" and "day"; each network batch is put
     * in front of the nodes already held.
     */
    private List<JSONObject> nodes;
    /**
     * Horizontal pixels per node at scale 1; assigned only once, in initYAxisLabels.
     */
    private float itemWidth;
    /**
     * Minimum gap between month labels in onDraw, also used as the starting negative offset of
     * their placement check.
     */
    private float axisWidth;
    /**
     * Number of grid cells; the grid has gridLineCount + 1 lines, matching the label count.
     */
    private int gridLineCount;
    private int gridSpacing;

    /**
     * Inclusive range of nodes on screen, recomputed by refreshAxis on every scroll, zoom and
     * relayout.
     */
    private int firstVisibleIndex, lastVisibleIndex;
    /**
     * Price extremes over the visible range only, so the curve is stretched to fill the grid
     * height as the user scrolls.
     */
    private float maxPrice, minPrice;
    /**
     * Largest price in any bound batch; it only grows and sets how wide the y-axis labels must be.
     */
    private float maxPriceSeen = 0.0f;
    /**
     * -1 means no node is selected; onDraw draws the crosshair only when it is 0 or more.
     */
    private int selectedIndex = -1;

    private final float maxScale = 3.0f;
    /**
     * Lowered or raised by adjustScroll so that, at this scale, all nodes span 75% of the drawing
     * width.
     */
    private float minScale = 0.25f;
    private float scale = 1.0f;

    /**
     * Nodes asked for per request, sent as "request_count".
     */
    private int requestCount = 150;
    /**
     * isLoadingMore stops a second load-more request while one is pending and also picks the
     * bounds formula in adjustScroll and onScale.
     */
    private boolean isRefreshing = false, isLoadingMore = false;
    /**
     * True when the nodes came from the intent; no more data is then requested and the load arrow
     * is not drawn.
     */
    private boolean hasNodes = false;
    // [e:布局参数]

    // [s:手势检测器]
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;

    /**
     * Set by the long-press callback and cleared on up or cancel; while set, move events update
     * the selection and the touch is claimed.
     */
    private boolean isLongPressing = false;
    // [e:手势检测器]

    /**
     * 初始化视图
     */
    private void initViews()
    {
        // [s:获取要显示的类目对象]
        Serializable serialData = this.getIntent().getSerializableExtra("category");
        // The category extra may arrive as a plain HashMap or as a fastjson JSONObject; any other
        // type leaves category null.
        if(serialData != null)
        {
            if (serialData instanceof HashMap)
            {
                category = new JSONObject((HashMap<String, Object>) serialData);
            }
            else if (serialData instanceof JSONObject)
            {
                category = (JSONObject) serialData;
            }
        }
        // Without a category nothing can be requested or titled, so the activity closes before any
        // view setup.
        if(category == null){
            Toast.makeText(this, "数据丢失！", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // 月份标签之间的最小间距
        axisWidth = DisplayUtils.dpToPx(this, 60);
        // [s:获取nodes]
        if(this.getIntent().hasExtra("nodes"))
        {
            // Unchecked cast; the extra is expected to be a serializable list of JSONObject.
            nodes = (List<JSONObject>) this.getIntent().getSerializableExtra("nodes");
            hasNodes = true;
        }
        else
        {
            hasNodes = false;
        }
        // [e:获取nodes]

        // [s:初始化引用视图对象]
        ImageButton closeButton = (ImageButton) findViewById(R.id.ib_close);
        closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        closeButton.setOnClickListener(this);
        TextView categoryText = (TextView) findViewById(R.id.tv_category_name);
        categoryText.setText(category.getString("name"));
        priceText = (TextView) findViewById(R.id.tv_cur_price);
        dateText = (TextView) findViewById(R.id.tv_cur_date); dateText.setText("--");
        selectedText = (TextView) findViewById(R.id.tv_selected);
        dateLabel = (TextView) findViewById(R.id.tv_cur_x);
        priceLabel = (TextView) findViewById(R.id.tv_cur_y);
        chartRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        chartRecyclerView.setAdapter(adapter = new FlexibleAdapter<FlexibleItem>(null));
        // improve performance if the ui change doesn't change the height of recycler view
        chartRecyclerView.setHasFixedSize(true);

        ( (SimpleItemAnimator)chartRecyclerView.getItemAnimator() ).setSupportsChangeAnimations(false);

        // use this linearlayout manager
        final BounceLinearLayoutManager linearLayoutManager = new BounceLinearLayoutManager(LinearLayoutManager.HORIZONTAL, false, chartRecyclerView);
        linearLayoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                return Integer.MIN_VALUE;
            }
        });

        // a listener of onscroll to load more data
        chartRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if(!hasNodes){
                            // to load more data when scrolled past the first item
                            if(linearLayoutManager.getOffsetX() < 0 && !isLoadingMore) {
                                if(nodes != null)
                                {
                                    //[s:Reset bounds]
                                    int widthPixels = getResources().getDisplayMetrics().widthPixels - yAxisContainer.getLayoutParams().width;
                                    int wspace = (int) (itemWidth * scale * nodes.size() + 0.5f) - widthPixels;
                                    linearLayoutManager.setBounds(0, 0, Math.max(0, wspace), 0);
                                    //[e:Reset bounds]
                                }

                                requestData(false);
                            }
                        }
                        // Each scroll step recomputes the visible range and y labels, then redraws
                        // the chart.
                        refreshAxis();
                    }
                }
        );
        // [e:初始化recycler]

        // [s:DrawingView]
        chartView = (DrawingView) findViewById(R.id.dv_graphy);
        chartView.setDrawingViewListener(this);
        // [e:DrawingView]
        yAxisContainer = (LinearLayout) findViewById(R.id.ll_y_cooder);

        // The layout sends both intercepted and direct touches to the same gesture handling below.
        InterceptTouchFrameLayout layoutEx = (InterceptTouchFrameLayout) findViewById(R.id.fl_interceptable);
        layoutEx.setOnInterceptTouchListener(this);
        layoutEx.setOnTouchListener(this);
        // [e:初始化左侧YText]
        initYAxisLabels();

        //获取数据
        if(hasNodes)
        {
            bindData(true, nodes);
        }
        else
        {
            requestData(true);
        }

        // Created last; onTouch and onInterceptTouch call these detectors on every event.
        initGestureDetectors();
    }

    // 重新布局并刷新坐标轴
    private void relayout(int appendCount)
    {
        // Bounds and scroll position are set first so refreshAxis reads the final offset when it
        // picks the visible range.
        adjustScroll(appendCount);

        // 刷新
        refreshAxis();
    }

    /**
     * 长按事件
     * @param event
     */
    private void updateSelection(MotionEvent event)
    {
        // [s:计算触摸点对应的精确坐标和最邻近坐标]
        PointF curPoint, nearPoint;
        // At least two visible nodes are needed; otherwise the selection is left as it is and only
        // a redraw happens.
        if(lastVisibleIndex > firstVisibleIndex) {
            curPoint = new PointF(event.getX(), event.getY());
            // 最短距离
            float minDistance = Float.MAX_VALUE;

            // [s:取距离最近的点]
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                // Only horizontal distance counts, so the node in the finger's column is chosen;
                // the strict comparison keeps the earlier index on a tie.
                nearPoint = pointAt(i);
                if (Math.abs(nearPoint.x - curPoint.x) < minDistance) {
                    minDistance = Math.abs(nearPoint.x - curPoint.x);
                    selectedIndex = i;
                }
            }
            // [e:取距离最近的点]

            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize( DisplayUtils.spToPx(this, 12));

            // [s:标引点]
            if (selectedIndex >= 0) {
                dateLabel.setVisibility(View.VISIBLE);
                priceLabel.setVisibility(View.VISIBLE);
                selectedText.setVisibility(View.VISIBLE);
                nearPoint = pointAt(selectedIndex);
                JSONObject item = nodes.get(selectedIndex);

                // [s:选中点的竖直坐标值]
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) priceLabel.getLayoutParams();
                // Moves the price label up by 9dp from the point's y so the label sits level with
                // the point.
                marginParams.topMargin = (int) nearPoint.y - DisplayUtils.dpToPx(this, 9);
                priceLabel.setLayoutParams(marginParams);
                priceLabel.setText(String.format("%.1f", item.getFloat("price")));
                // [e:选中点的竖直坐标值]

                // [s:选中点的时间与水平坐标值]
                marginParams = (ViewGroup.MarginLayoutParams) dateLabel.getLayoutParams();
                // Centers the date label on the point, measuring the text at the same 12sp used
                // for the labels.
                marginParams.leftMargin = (int) (nearPoint.x - textPaint.measureText(item.getString("day")) / 2);
                dateLabel.setLayoutParams(marginParams);
                dateLabel.setText(item.getString("day"));
                // [e:选中点的时间与水平坐标值]

                // [s:选中点的数据提示信息]
                float price = nodes.get(selectedIndex).getFloat("price");
                if (selectedIndex > 0) {
                    float prePrice = nodes.get(selectedIndex - 1).getFloat("price");
                    float delta = price - prePrice;
                    // Change is relative to the previous node: previous 100.0, current 103.0 gives
                    // delta 3.0 and 3.00%, shown as "涨跌+3.0(+3.00%)".
                    float deltaPercent = delta / prePrice * 100;
                    if (price > prePrice) {
                        selectedText.setTextColor(0xFFFF433D);
                        selectedText.setText(String.format("价格 %.1f 涨跌+%.1f(+%.2f%%)", price, delta, deltaPercent));
                    } else if (price < prePrice) {
                        selectedText.setTextColor(0xFF00C892);
                        selectedText.setText(String.format("价格 %.1f 涨跌%.1f(%.2f%%)", price, delta, deltaPercent));
                    } else {
                        selectedText.setTextColor(Color.WHITE);
                        selectedText.setText(String.format("价格 %.1f 涨跌0.0(0.00%%)", price));
                    }
                } else {
                    // The first node has no predecessor, so only its price is shown.
                    selectedText.setTextColor(Color.WHITE);
                    selectedText.setText(String.format("价格 %.1f", price));
                }
                // [e:选中点的数据提示信息]
            }
            // [e:标引点]
        }

        // 重绘
        chartView.invalidate();
    }

    /**
     * 请求数据
     * @param isRefresh
     */
    private void requestData(boolean isRefresh)
    {
        // [s:网络请求]
        MyApplication myApp = (MyApplication)getApplicationContext();
        // When offline nothing is requested and neither loading flag is touched.
        if(NetworkUtil.isNetworkAvailable(this))
        {
            if(isRefresh)
            {
                isRefreshing = true;
                LoadingDialogFragment.showLoading(this);
            }
            else
            {
                isLoadingMore = true;
            }

            // On load-more every held id is listed after "0", e.g. ids 5 and 7 give "0,5,7", sent
            // as exclude_ids; a refresh sends only "0".
            String ids = "0";
            if(!isRefresh && nodes != null && nodes.size() > 0)
            {
                for(JSONObject node : nodes)
                {
                    ids += String.format(",%d", node.getIntValue("id"));
                }
            }
            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenStr = deviceToken == null ? "" : deviceToken.deviceToken;
            // onPostExecute runs on the UI thread, so the handler may touch views and nodes
            // directly.
            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }

                protected void handleResponse(HttpResponse response)
                {
                    // [s:数据请求完毕后的处理]
                    LoadingDialogFragment.dismissLoading(FullScreenTradeIndexActivity.this);

                    // Refresh or load-more is read back from the response headers under "flag",
                    // the key set in the request bundle below.
                    boolean isRefresh = response.headers.getBoolean("flag");
                    if(isRefresh)
                    {
                        isRefreshing = false;
                    }
                    else
                    {
                        isLoadingMore = false;
                    }

                    // A refresh discards the old nodes; a load-more keeps them and adds the new
                    // ones in front.
                    if(nodes == null)
                    {
                        nodes = new ArrayList<JSONObject>();
                    }
                    else if(isRefresh)
                    {
                        nodes.clear();
                    }

                    // [s:加载数据，并提交]
                    if(response.body != null && response.body.length() > 0)
                    {
                        JSONArray items = JSON.parseArray(response.body);
                        if(items.size() > 0)
                        {
                            List<JSONObject> newItems = new ArrayList<JSONObject>(items.size());
                            for(int i = 0; i < items.size(); i++)
                            {
                                // Each item is inserted at index 0, so the batch ends up reversed
                                // ahead of the old nodes: response [A, B, C] with held [X] gives
                                // nodes [C, B, A, X] and newItems [C, B, A].
                                nodes.add(0, items.getJSONObject(i));
                                newItems.add(0, items.getJSONObject(i));
                            }

                            // [s:绑定数据项]
                            bindData(isRefresh, newItems);
                            // [e:绑定数据项]
                        }
                    }
                    // [e:加载数据，并提交]
                    // [e:数据请求完毕后的处理]
                }
            };
            String url = myApp.getApiBaseUrl() + "api/MarketIndex/GetMarketIndexData";
            // Values are sent as strings; an exception while filling them is only printed and the
            // request is still sent.
            org.json.JSONObject params = new org.json.JSONObject();
            try {
                params.put("category_id", Integer.toString(category.getIntValue("id")));    // 分类标识
                params.put("request_count", Integer.toString(requestCount));                // 加载数量
                params.put("exclude_ids", ids);                                             // 被排除的数据报标识
                params.put("device_type", "1");                                             // 设备类型
                params.put("device_token", deviceTokenStr);    // 设备标识
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Bundle bundle = new Bundle();
            // Carries the request kind so the response handler can clear the matching flag.
            bundle.putBoolean("flag", isRefresh);
            // 后台执行
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest(url, params, bundle).setPost(true).setUserAgent(DeviceInfo.describeDevice()));
        }
        // [e:网络请求]
    }

    private void bindData(boolean isRefresh, List<JSONObject> items) {
        // Grows maxPriceSeen from this batch only; it is never reset, even on refresh.
        for(JSONObject item : items)
        {
            float price = item.getFloat("price");
            if(price > maxPriceSeen)
            {
                maxPriceSeen = price;
            }
        }

        // On refresh with at least two items, the last item is the current value and the one
        // before it is the previous: 200.0 then 190.0 gives "190.0(-10.0  -5.00%)" in 0xFF00C892.
        if(isRefresh && items.size() > 1)
        {

            float s1 = items.get(items.size() - 2).getFloat("price");
            float s2 = items.get(items.size() - 1).getFloat("price");
            float compare = s2 - s1;
            float compare_p = compare / s1 * 100;
            String changeStr;
            if(s2 > s1)
            {
                priceText.setTextColor(0xFFFF433D);
                changeStr = String.format("(+%.1f  +%.2f%%)", compare, compare_p);
            }
            else if (s2 < s1)
            {
                priceText.setTextColor(0xFF00C892);
                changeStr = String.format("(%.1f  %.2f%%)", compare, compare_p);
            }
            else
            {
                priceText.setTextColor(Color.WHITE);
                changeStr = "(0.0  0.00%)";
            }
            priceText.setText(String.format("%.1f%s", s2, changeStr));

            dateText.setText(items.get(items.size() - 1).getString("day"));
        }

        // Zero means a fresh load that scrolls to the newest end; a positive count tells
        // adjustScroll how much width was put on the left.
        relayout(isRefresh ? 0 : items.size());
    }

    /**
     * 刷新Y轴标签
     */
    private void refreshAxis()
    {
        if(nodes == null)
        {
            return;
        }
        // Drawing width is the screen width minus the current y-axis width.
        int containerWidth = this.getResources().getDisplayMetrics().widthPixels - yAxisContainer.getLayoutParams().width;  // 绘图区宽
        BounceLinearLayoutManager lp = ((BounceLinearLayoutManager)chartRecyclerView.getLayoutManager());

        // 第一个数据
        firstVisibleIndex = (int)( lp.getOffsetX() / (itemWidth * scale) );
        if (firstVisibleIndex < 0) {
            firstVisibleIndex = 0;
        }

        // 最后一个数据
        lastVisibleIndex = (int)((lp.getOffsetX() + containerWidth) / (itemWidth * scale)) + 1;
        if (lastVisibleIndex >= nodes.size()) {
            lastVisibleIndex = nodes.size() - 1;
        }

        // [s:计算最大最小值]
        maxPrice = -1f; minPrice = Float.MAX_VALUE;
        float price;
        // [s:取价格]
        for(int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
        {
            price = nodes.get(i).getFloat("price");
            if(price > maxPrice)
            {
                maxPrice = price;
            }
            if(price < minPrice)
            {
                minPrice = price;
            }
        }
        // [e:取价格]
        // [e:计算最大最小值]
        float stepsz = (maxPrice-minPrice)/gridLineCount;
        float y = maxPrice;
        for(int i = 0; i < gridLineCount; i++)
        {
            yLabels.get(i).setText(String.format("%.1f", y));

            // 步进
            y -= stepsz;
        }
        yLabels.get(yLabels.size()-1).setText(String.format("%.1f", minPrice));

        // 重绘
        chartView.invalidate();
    }

    private void adjustScroll(int appendCount)
    {
        final DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // This is the width of one node at the current scale, not a screen width.
        final float widthPixels = itemWidth * scale;
        // The widest label is estimated from the integer part of maxPriceSeen with ".0", e.g.
        // 12345.0, at the 12sp label size.
        String maxPriceStr = String.format("%d.0", (int)maxPriceSeen);
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(DisplayUtils.spToPx(this, 12));

        // [s:调整y轴标签的宽度，不超过窗体宽度的一半]
        int yAxisWidth = (int)textPaint.measureText(maxPriceStr) + DisplayUtils.dpToPx(this, 10);
        if(yAxisWidth > dm.widthPixels / 2){
            yAxisWidth = dm.widthPixels / 2;
        }
        ViewGroup.LayoutParams llp = yAxisContainer.getLayoutParams(); // y轴数值占位
        llp.width = yAxisWidth; yAxisContainer.requestLayout();
        int widthPixelsOfWorkspace = dm.widthPixels - yAxisWidth;
        // 修改最小放大比例
        minScale = (widthPixelsOfWorkspace * 0.75f) / (nodes.size() * itemWidth);
        // [e:调整y轴标签的宽度，不超过窗体宽度的一半]

        // [s:调整标签容器宽度]
        for(int i = 0; i < yLabels.size(); i++)
        {
            ViewGroup.LayoutParams lp = yLabels.get(i).getLayoutParams();
            // Each label gets the axis width less 5dp, which leaves a right margin before the
            // chart.
            lp.width = yAxisWidth -  // 标签容器宽度
                    DisplayUtils.dpToPx(this, 5); //减去右边的边距
        }
        // [e:调整标签容器宽度]

        // [s:收缩模式，刷新之后要保持当前的流]
        int wspace = (int)(nodes.size() * widthPixels + 0.5f);
        // The same 36dp as the load arrow drawn left of the first point in onDraw.
        final int margin = DisplayUtils.dpToPx(this, 36);


        //[s:Reset bounds]
        BounceLinearLayoutManager lp = ((BounceLinearLayoutManager)chartRecyclerView.getLayoutManager());
        // The left bound is 0 while a load is pending and the 36dp margin otherwise; the right
        // bound is the content overflow, but never less than the left bound.
        if(isLoadingMore) {
            lp.setBounds(0, 0, Math.max(0, wspace - widthPixelsOfWorkspace), 0);
        }
        else {
            lp.setBounds(margin, 0, Math.max(margin, wspace - widthPixelsOfWorkspace), 0);
        }
        //[e:Reset bounds]

        int offsetX = lp.getOffsetX();
        if(appendCount > 0)
        {
            // 保持新加载数据之前的可见位置，扣除左侧留白
            float appendWidth = appendCount * widthPixels;
            // Keeps the old nodes where they were: 150 new nodes of 8 px add 1200 px on the left,
            // so with a 108 px margin the target offset is 1092; below the margin the target is 0.
            int sx = (appendWidth > margin) ? (int)(appendWidth + 0.5f) - margin : 0;
            chartRecyclerView.scrollBy(sx - offsetX, 0);
        }
        else
        {
            // 第一次加载数据时保证显示（wspace - widthPixelsOfWorkspace）的最后一段数据
            chartRecyclerView.scrollBy(wspace - widthPixelsOfWorkspace - offsetX, 0);
        }
    }

    // [s:计算点的实际屏幕位置]
    private PointF pointAt(int i){
        // Pixel height of the grid, which is the full span from maxPrice at the top line to
        // minPrice at the bottom line.
        float rcp = gridSpacing * gridLineCount;
        float nodeWidth = itemWidth * scale; // 点单位长度
        float priceRange = maxPrice - minPrice;
        // x is the node's content position minus the scroll offset; y is 20dp plus the share of
        // the range below maxPrice: max 110, min 90, price 100 and an 800 px grid give 400 px +
        // 20dp. A flat range puts every point on the top line.
        PointF ret = new PointF(nodeWidth*i - ((BounceLinearLayoutManager)chartRecyclerView.getLayoutManager()).getOffsetX(),
                (priceRange > 0 ? (maxPrice-nodes.get(i).getFloat("price"))/priceRange : 0f) * rcp + DisplayUtils.dpToPx(this, 20)
        );

        return ret;
    }
    // [e:计算点的实际屏幕位置]

    /**
     * 初始化y轴标签
     */
    private void initYAxisLabels()
    {
        // [s:获取高度，计算尺寸]
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Screen height less 63dp, minus 60dp of spacing, split into 40dp cells: at density 3 and
        // 1080 px, 891 - 180 = 711, giving 5 cells of 142 px each.
        int totalHeight = dm.heightPixels - DisplayUtils.dpToPx(this, 63);
        int totalSpaceSize = DisplayUtils.dpToPx(this, 60);
        int itemSize = DisplayUtils.dpToPx(this, 40);
        // 格子数
        gridLineCount = (totalHeight - totalSpaceSize) / itemSize;
        // y轴标签
        yLabels = new ArrayList<TextView>(gridLineCount+1);
        // 每格高度
        gridSpacing = (totalHeight - totalSpaceSize) / gridLineCount;
        // [e:获取高度，计算尺寸]

        // [s:生成y坐标文本]
        TextView item;
        LinearLayout.LayoutParams lp;
        for(int i = 0; i <= gridLineCount; i++)
        {
            item = new TextView(this);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(this, 20)); // 标签容器占位
            // The first label spans 10dp to 30dp, centered at 20dp; each later one sits
            // gridSpacing - 20dp below the previous one, so label i is centered at 20dp + i *
            // gridSpacing, the same spacing as the grid lines in onDraw.
            if(i == 0)
            {
                lp.topMargin = DisplayUtils.dpToPx(this, 10);
            }
            else
            {
                lp.topMargin = gridSpacing - DisplayUtils.dpToPx(this, 20);
            }
            item.setLayoutParams(lp);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            item.setTextColor(Color.DKGRAY);
            item.setGravity(Gravity.RIGHT | Gravity.CENTER);
            yAxisContainer.addView(item);
            yLabels.add(item);
        }
        // [e:生成y坐标文本]
        // 默认宽度为(总宽/120)
        itemWidth = (float)((dm.widthPixels - yAxisContainer.getLayoutParams().width) / 120);
    }

    // [s:手势检测器]
    private void initGestureDetectors()
    {
        // A long press sets the flag and selects at once; later move events continue the selection
        // through onTouch or onInterceptTouch.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){

            // 长按时显示选中点
            @Override
            public void onLongPress(MotionEvent e) {
                isLongPressing = true;
                updateSelection(e);
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    // 清除被选择的索引
    private void clearSelection(){
        // Hides the three selection labels and redraws so the crosshair disappears.
        selectedIndex = -1;
        dateLabel.setVisibility(View.GONE);
        priceLabel.setVisibility(View.GONE);
        selectedText.setVisibility(View.GONE);
        isLongPressing = false;
        chartView.invalidate();
    }

    // [s:多点触控]
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(nodes == null){
                return true;
            }
            float oldScale = scale;
            // The running scale is multiplied by this gesture step and clamped, e.g. 1.0 times 4.0
            // is clamped to 3.0.
            scale *= detector.getScaleFactor();
            if(scale > maxScale){
                scale = maxScale;
            }
            else if(scale < minScale){
                scale = minScale;
            }

            //[s:Reset bounds]
            // 比例系数，当前比例/原比例
            float scaleFactor = scale / oldScale;
            // 焦点
            PointF currentPoint = new PointF(detector.getFocusX(), detector.getFocusY());
            BounceLinearLayoutManager lp = ((BounceLinearLayoutManager)chartRecyclerView.getLayoutManager());
            // 新偏移量，默认左侧对齐
            float delta = scaleFactor * (currentPoint.x + lp.getOffsetX());

            float widthPixels = itemWidth * scale;
            int widthPixelsOfWorkspace = getResources().getDisplayMetrics().widthPixels - yAxisContainer.getLayoutParams().width;
            int wspace = (int)(widthPixels * nodes.size() + 0.5f);
            int margin = DisplayUtils.dpToPx(FullScreenTradeIndexActivity.this, 36);
            if(isLoadingMore){
                lp.setBounds(0, 0, Math.max(0, wspace - widthPixelsOfWorkspace), 0);
            }
            else{
                lp.setBounds(margin, 0, Math.max(margin, wspace - widthPixelsOfWorkspace), 0);
            }
            //[e:Reset bounds]
            int offsetX = ((BounceLinearLayoutManager)chartRecyclerView.getLayoutManager()).getOffsetX();
            // Scrolls by the target offset minus the current one; a target left of zero pins the
            // view at offset 0.
            chartRecyclerView.scrollBy((delta >= currentPoint.x ?
                    (int)(delta - currentPoint.x ) :
                    0// 最左侧
                    ) -
                    offsetX, 0);
            refreshAxis();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }
    // [e:多点触控]
    // [e:手势检测器]

    @Override
    public void onDraw(DrawingView dv, Canvas canvas) {
        // [s:背景标题]
        Paint p = new Paint();
        // Draws the title centered as a large faint watermark behind the grid and curve.
        p.setColor(ContextCompat.getColor(this, R.color.main_background_light));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1f);
        int titleSize = DisplayUtils.spToPx(dv.getContext(), 40);
        p.setTextSize(titleSize);
        float txtWidth = p.measureText("蓝桥数据");
        canvas.drawText("蓝桥数据",
                (dv.getWidth() / 2.0f) - (txtWidth / 2f),
                (dv.getHeight() / 2f) + (titleSize / 2f),
                p
        );
        // [e:背景标题]

        // [s:背景网格线]
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.0f);
        p.setAntiAlias(false);
        float ly = DisplayUtils.dpToPx(this, 20);
        for(int i = 0; i <= gridLineCount; i++)
        {
            canvas.drawLine(0, ly, dv.getWidth(), ly, p);
            ly += gridSpacing;
        }
        // [e:背景网格线]

        final float timex = DisplayUtils.spToPx(dv.getContext(), 12) + (dv.getHeight() - DisplayUtils.dpToPx(dv.getContext(), 30));

        // [s:收盘价]
        if(lastVisibleIndex > firstVisibleIndex) {
            p.setColor(Color.DKGRAY);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(1.0f);
            p.setTextSize(DisplayUtils.spToPx(dv.getContext(), 12));
            p.setAntiAlias(true);

            PointF curPoint;
            PointF prePoint = pointAt(firstVisibleIndex);

            //新画的月份开始位置，为了避免重复画月份
            float startx = - axisWidth;


            // A month label "yyyy-MM" is drawn only for a node whose "day" falls on the 1st,
            // centered on the point.
            JSONObject item = nodes.get(firstVisibleIndex);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String nowDay;
            try {
                Date day = dateFormat.parse(item.getString("day"));
                dateFormat = new SimpleDateFormat("d");
                nowDay = dateFormat.format(day);
                Integer nowInt = Integer.valueOf(nowDay);
                if (nowInt == 1) {
                    dateFormat = new SimpleDateFormat("yyyy-MM");
                    String str = dateFormat.format(day);
                    float textWidth = p.measureText(str);
                    //月份标签以该点为中心
                    if (prePoint.x - (textWidth / 2.0) >= startx + axisWidth) {
                        canvas.drawText(str,
                                prePoint.x - textWidth / 2,
                                timex, p);
                        startx = prePoint.x + textWidth / 2;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //画线
            Path path = new Path();
            path.moveTo(prePoint.x, prePoint.y);
            // A day that fails to parse only loses its month label; its point is still added to
            // the path.
            for (int i = firstVisibleIndex + 1; i <= lastVisibleIndex; i++) {
                curPoint = pointAt(i);
                item = nodes.get(i);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date day = dateFormat.parse(item.getString("day"));
                    dateFormat = new SimpleDateFormat("d");
                    nowDay = dateFormat.format(day);
                    Integer nowInt = Integer.valueOf(nowDay);
                    if(nowInt == 1) {
                        dateFormat = new SimpleDateFormat("yyyy-MM");
                        String str = dateFormat.format(day);
                        float textWidth = p.measureText(str);
                        if(curPoint.x - (textWidth / 2.0f) >= startx + axisWidth) {
                            canvas.drawText(str,
                                    curPoint.x - textWidth / 2,
                                    timex, p);
                            startx = textWidth / 2 + curPoint.x;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                path.lineTo(curPoint.x, curPoint.y);
            }
            p.setColor(0xFF6BAEF8);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(DisplayUtils.dpToPx(dv.getContext(), 1));
            canvas.drawPath(path, p);
        }
        // [e:收盘价]

        // [s:绘制选择表线]
        int gapSize =  DisplayUtils.dpToPx(this, 1);
        if(selectedIndex >= 0)
        {
            Paint linePen = new Paint();
            linePen.setColor(Color.DKGRAY);
            linePen.setStyle(Paint.Style.STROKE);
            linePen.setStrokeWidth(gapSize);
            linePen.setAntiAlias(false);
            linePen.setPathEffect(new DashPathEffect(new float[]{gapSize,gapSize},0));

            PointF curPoint = pointAt(selectedIndex);
            Path line = new Path();

            line.moveTo(curPoint.x, DisplayUtils.dpToPx(this, 20));
            line.lineTo(curPoint.x, dv.getHeight() - DisplayUtils.dpToPx(this, 40));

            line.moveTo(0, curPoint.y);
            line.lineTo(dv.getWidth(), curPoint.y);

            canvas.drawPath(line, linePen);

            Paint circlePen = new Paint();
            circlePen.setColor(0xFF6BAEF8);
            circlePen.setStyle(Paint.Style.FILL);
            int rs = DisplayUtils.dpToPx(this, 3);
            canvas.drawCircle(curPoint.x, curPoint.y, rs, circlePen);
            circlePen.setColor(Color.WHITE);
            circlePen.setStrokeWidth(gapSize);
            circlePen.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(curPoint.x, curPoint.y, rs, circlePen);
        }
        // [e:绘制选择表线]

        // [s:绘制加载数据箭头]
        if(!hasNodes && nodes != null && nodes.size() > 0)
        {
            p.setColor(0xFFF37736);
            p.setStyle(Paint.Style.FILL);

            // Halfway between the top line at 20dp and 40dp above the bottom, since 20dp + (h -
            // 60dp) / 2 = (20dp + h - 40dp) / 2.
            float y = DisplayUtils.dpToPx(this, 20) + (dv.getHeight() - DisplayUtils.dpToPx(this, 60)) / 2f;
            PointF firstPoint = pointAt(0);
            Path path = new Path();
            // A left-pointing triangle from 36dp to 30dp left of the first point, followed by
            // three dots at 27, 22 and 17dp.
            path.moveTo(firstPoint.x - DisplayUtils.dpToPx(this, 36), y);
            path.lineTo(firstPoint.x - DisplayUtils.dpToPx(this, 30), y - DisplayUtils.dpToPx(this, 4));
            path.lineTo(firstPoint.x - DisplayUtils.dpToPx(this, 30), y + DisplayUtils.dpToPx(this, 4));
            path.close();
            path.addCircle(firstPoint.x - DisplayUtils.dpToPx(this, 27), y, gapSize, Path.Direction.CCW);
            path.addCircle(firstPoint.x - DisplayUtils.dpToPx(this, 22), y, gapSize, Path.Direction.CCW);
            path.addCircle(firstPoint.x - DisplayUtils.dpToPx(this, 17), y, gapSize, Path.Direction.CCW);
            canvas.drawPath(path, p);
        }
        // [e:绘制加载数据箭头]
    }

    @Override
    public boolean onTouchEvent(DrawingView dv, MotionEvent e) {
        // Touches are handled by the intercepting frame layout's listeners instead.
        return false;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.ib_close:
                // [s:结束当前Activity]
                this.finish();
                //[e:结束当前Activity]
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // [s:关闭系统栏]
        View decorView = getWindow().getDecorView();
        // Full-screen flags are set on the decor view before the content is set.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // [e:关闭系统栏]

        // [s:设置页面视图]
        setContentView(R.layout.tradeindex_fullscreen);
        // [e:设置页面视图]

        // [s:初始化视图]
        initViews();
        // [e:初始化视图]
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Every event goes to both detectors so long press and pinch are seen whether or not the
        // touch is claimed.
        gestureDetector.onTouchEvent(motionEvent);
        scaleGestureDetector.onTouchEvent(motionEvent);
        if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
        {
            clearSelection();
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE && isLongPressing)
        {
            updateSelection(motionEvent);
        }

        // The touch is claimed only during a long press, so ordinary drags are left to the
        // scrolling RecyclerView.
        return isLongPressing;
    }
    @Override
    public boolean onInterceptTouch(ViewGroup viewGroup, MotionEvent motionEvent) {
        // Same handling as onTouch; returning true during a long press lets the layout take the
        // gesture from its children.
        gestureDetector.onTouchEvent(motionEvent);
        scaleGestureDetector.onTouchEvent(motionEvent);
        if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
        {
            clearSelection();
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE && isLongPressing)
        {
            updateSelection(motionEvent);
        }

        return isLongPressing;
    }

}
