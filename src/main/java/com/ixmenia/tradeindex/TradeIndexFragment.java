/*
 * Displays one market-index category: a header with its latest price and change, and a line chart
 * of its prices over a range of one, three or six months or one year. initContent reads the
 * category from the arguments, builds the y-axis labels once and starts fetchTradeIndex. Each
 * response refills priceList, maxPrice and minPrice; updateChartScale then relabels the axis and
 * invalidates the chart, and the DrawingView calls back onDraw to paint grid, line and dates.
 * gridCount and gridStep, set once in createYAxisLabels, are shared by the labels and the grid so
 * the two line up. Range tabs reselect and refetch, and the history button or a tap on the chart
 * opens a full-screen activity.
 */
package com.ixmenia.tradeindex;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TradeIndexFragment extends Fragment implements View.OnClickListener, DrawingView.DrawingViewListener {
    private DrawingView chartView;
    public LinearLayout yAxisContainer;
    /**
     * One label per grid line, gridCount + 1 in all, ordered top to bottom; created once by
     * createYAxisLabels.
     */
    private List<TextView> yAxisLabels;
    private JSONObject category;
    private TextView curPriceView, curDateView;
    private FrameLayout action1Layout, action2Layout, action3Layout, action4Layout;
    private View dividerTop1, dividerTop2, dividerTop3, dividerTop4;

    /**
     * Index of the highlighted range tab, 0 to 3. It is -1 until the first selectRange call, so
     * that call has no previous tab to reset.
     */
    private int selectedRange = -1;
    /**
     * Number of grid cells and their height in pixels. Both are derived in createYAxisLabels from
     * the fixed 240dp chart height and reused by updateChartScale and onDraw.
     */
    private int gridCount;
    private int gridStep;
    /**
     * Highest and lowest price in the current priceList, recomputed on each non-empty response;
     * they map to the top and bottom grid lines.
     */
    private float maxPrice;
    private float minPrice;
    /**
     * Points in drawing order, left to right. It stays null until the first non-empty response,
     * then is cleared and refilled on each later one.
     */
    private List<JSONObject> priceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tradeindex, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initContent();
    }

    private void initContent() {
        // The category may arrive as a HashMap or as a JSONObject. A HashMap is wrapped, and any
        // other type leaves category null.
        Serializable ser = getArguments().getSerializable("category");
        if (ser != null) {
            if (ser instanceof HashMap) {
                category = new JSONObject((HashMap<String, Object>) ser);
            } else if (ser instanceof JSONObject) {
                category = (JSONObject) ser;
            }
        }
        // Without a category nothing can be shown or fetched, so a short toast is shown and the
        // host activity is finished.
        if (category == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            RelativeLayout rl_header = (RelativeLayout) getView().findViewById(R.id.rl_header);
            // On API 19 and later the header is made taller by the status bar height.
            if (Build.VERSION.SDK_INT >= 19) {
                ViewGroup.LayoutParams pars = rl_header.getLayoutParams();
                pars.height += DisplayUtils.getStatusBarHeight(getActivity());
                rl_header.setLayoutParams(pars);
            }

            ((TextView) rl_header.findViewById(R.id.tv_title)).setText(category.getString("name"));

            Button btn_back = (Button) rl_header.findViewById(R.id.btn_back);
            btn_back.setOnClickListener(this);

            Button btn_history = (Button) getView().findViewById(R.id.btn_history);
            btn_history.setOnClickListener(this);

            curPriceView = (TextView) getView().findViewById(R.id.tv_cur_price);
            curDateView = (TextView) getView().findViewById(R.id.tv_cur_date);
            curDateView.setText(String.format("更新日期: %s", category.getString("latest_day")));

            action1Layout = (FrameLayout) getView().findViewById(R.id.fl_action1);
            action1Layout.setOnClickListener(this);
            dividerTop1 = getView().findViewById(R.id.spliter_top1);
            action2Layout = (FrameLayout) getView().findViewById(R.id.fl_action2);
            action2Layout.setOnClickListener(this);
            dividerTop2 = getView().findViewById(R.id.spliter_top2);
            action3Layout = (FrameLayout) getView().findViewById(R.id.fl_action3);
            action3Layout.setOnClickListener(this);
            dividerTop3 = getView().findViewById(R.id.spliter_top3);
            action4Layout = (FrameLayout) getView().findViewById(R.id.fl_action4);
            action4Layout.setOnClickListener(this);
            dividerTop4 = getView().findViewById(R.id.spliter_top4);

            chartView = (DrawingView) getView().findViewById(R.id.dv_graphy);
            chartView.setDrawingViewListener(this);
            chartView.setOnClickListener(this);

            yAxisContainer = (LinearLayout) getView().findViewById(R.id.ll_y_cooder);

            float latestPrice = category.getFloat("latest_price");
            float priceDiff = category.getFloat("diff_price");
            float pricePercent = category.getFloat("diff_percent");
            // The sign of diff_price chooses the colour and format. For latest 100, diff 2.5 and
            // percent 2.56 the text is 100.00(+2.50 +2.56%); a negative diff prints its own minus
            // sign, and a zero diff shows the price alone in dark grey.
            if (priceDiff > 0) {
                curPriceView.setTextColor(0xffee0019);
                curPriceView.setText(String.format("%.2f(+%.2f +%.2f%%)", latestPrice, priceDiff, pricePercent));
            } else if (priceDiff < 0) {
                curPriceView.setTextColor(0xff00ab24);
                curPriceView.setText(String.format("%.2f(%.2f %.2f%%)", latestPrice, priceDiff, pricePercent));
            } else {
                curPriceView.setTextColor(Color.DKGRAY);
                curPriceView.setText(String.format("%.2f", latestPrice));
            }

            // Order matters here. selectRange sets selectedRange before getStartDate reads it, and
            // createYAxisLabels must set gridCount and yAxisLabels before any response reaches
            // updateChartScale.
            selectRange(0); // 默认选中1个月
            createYAxisLabels();
            fetchTradeIndex();
        }
    }

    /**
     * Resets the previously selected tab to the unselected look (light background, top divider
     * visible), then gives the new tab a white background and hides its divider. A value outside 0
     * to 3 changes only selectedRange.
     */
    private void selectRange(int range) {
        switch (selectedRange) {
            case 0:
                action1Layout.setBackgroundColor(0xfffbfbfc);
                dividerTop1.setVisibility(View.VISIBLE);
                break;
            case 1:
                action2Layout.setBackgroundColor(0xfffbfbfc);
                dividerTop2.setVisibility(View.VISIBLE);
                break;
            case 2:
                action3Layout.setBackgroundColor(0xfffbfbfc);
                dividerTop3.setVisibility(View.VISIBLE);
                break;
            case 3:
                action4Layout.setBackgroundColor(0xfffbfbfc);
                dividerTop4.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        selectedRange = range;

        switch (selectedRange) {
            case 0:
                action1Layout.setBackgroundColor(0xffffffff);
                dividerTop1.setVisibility(View.GONE);
                break;
            case 1:
                action2Layout.setBackgroundColor(0xffffffff);
                dividerTop2.setVisibility(View.GONE);
                break;
            case 2:
                action3Layout.setBackgroundColor(0xffffffff);
                dividerTop3.setVisibility(View.GONE);
                break;
            case 3:
                action4Layout.setBackgroundColor(0xffffffff);
                dividerTop4.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Counts back from the category's latest_day, not from today, by the span of the selected
     * range. If latest_day is missing or does not parse as yyyy-MM-dd, the current date is used
     * instead. Calendar clamps the day, so going back one month from the 31st lands on the last
     * day of a shorter previous month.
     */
    private String getStartDate() {
        String latest_day = category.getString("latest_day");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date r = new Date();
        if (latest_day != null) {
            try {
                r = sdf.parse(latest_day);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(r);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // Ranges 0 to 3 go back one, three and six months and one year; any other value returns
        // the base date unchanged.
        if (selectedRange == 0) {
            cal.add(Calendar.MONTH, -1);
        } else if (selectedRange == 1) {
            cal.add(Calendar.MONTH, -3);
        } else if (selectedRange == 2) {
            cal.add(Calendar.MONTH, -6);
        } else if (selectedRange == 3) {
            cal.add(Calendar.YEAR, -1);
        }
        return sdf.format(cal.getTime());
    }

    /**
     * Does nothing, and shows no message, when no network is available. Otherwise it shows the
     * loading dialog and posts start_date, category_id, device_type and device_token to the
     * market-index endpoint on the thread pool executor, so requests from repeated tab clicks may
     * run at the same time.
     */
    private void fetchTradeIndex() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            LoadingDialogFragment.showLoading(getActivity());
            DeviceToken token = DeviceToken.load();
            // An empty string is sent when no device token has been stored.
            String deviceToken = token == null ? "" : token.deviceToken;
            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    handleResponse(o);
                }

                protected void handleResponse(HttpResponse r) {
                    // Once the fragment is detached, getActivity() is null and the whole response
                    // is skipped, including dismissing the loading dialog.
                    if (getActivity() != null) {
                        LoadingDialogFragment.dismissLoading(getActivity());
                        // An empty body or an empty array keeps the previous priceList and labels,
                        // so the old chart stays on screen.
                        if (r.body != null && r.body.length() > 0) {
                            JSONArray data = JSON.parseArray(r.body);
                            if (data != null && data.size() > 0) {
                                if (priceList != null) {
                                    priceList.clear(); // 清除旧数据
                                } else {
                                    priceList = new ArrayList<>(data.size());
                                }
                                // minPrice starts at Float.MAX_VALUE and maxPrice at 0; the loop
                                // then narrows them over every price in the response.
                                maxPrice = 0;
                                minPrice = Float.MAX_VALUE;
                                for (int i = 0; i < data.size(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    // Inserting at index 0 reverses the response order: the last
                                    // element of the array becomes priceList[0], the leftmost
                                    // point.
                                    priceList.add(0, obj); // 逆序插入队列
                                    float price = obj.getFloat("price");
                                    if (price > maxPrice) {
                                        maxPrice = price;
                                    }
                                    if (price < minPrice) {
                                        minPrice = price;
                                    }
                                }

                                updateChartScale();
                            }
                        }
                    }
                }
            };
            String url = app.getApiBaseUrl() + "api/MarketIndex/GetMarketIndexDataWithDate";

            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("start_date", getStartDate());
                params.put("category_id", Integer.toString(category.getIntValue("id")));
                params.put("device_type", "1");
                params.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params)
                    .setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Adds views to yAxisContainer on each call, so it runs only once, from initContent. At
     * density 3 the usable height is 720 - 180 = 540 px, gridCount = 540 / 120 = 4 and gridStep =
     * 540 / 4 = 135, giving 5 labels. Because of integer division, gridStep is never below 40dp.
     */
    private void createYAxisLabels() {
        int totalHeight = DisplayUtils.dpToPx(getActivity(), 240);
        int margin = DisplayUtils.dpToPx(getActivity(), 60); // y轴上下边距
        int fullHeight = totalHeight - margin;
        gridCount = fullHeight / DisplayUtils.dpToPx(getActivity(), 40); // y轴上的格子数，每格40dp
        yAxisLabels = new ArrayList<>(gridCount + 1);
        gridStep = fullHeight / gridCount; // y 轴上的格子高度
        for (int i = 0; i <= gridCount; i++) {
            TextView tv = new TextView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(getActivity(), 20));
            // Each label is 20dp high. The first sits 10dp below the top, which centres it at
            // 20dp, where onDraw starts the grid. The rest are placed gridStep - 20dp apart, so
            // their centres are gridStep apart like the grid lines (30 px, then 75 px each at
            // density 3).
            if (i == 0) {
                lp.topMargin = DisplayUtils.dpToPx(getActivity(), 10);
            } else {
                lp.topMargin = gridStep - DisplayUtils.dpToPx(getActivity(), 20);
            }

            tv.setLayoutParams(lp);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            tv.setTextColor(Color.DKGRAY);
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            yAxisContainer.addView(tv);

            yAxisLabels.add(tv);
        }
    }

    /**
     * Sizes the y-axis column to the widest expected label, then writes the label texts and
     * redraws the chart. It needs createYAxisLabels to have run and is called only after a
     * non-empty response.
     */
    private void updateChartScale() {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        String fmt = "%d.00";
        // The width is measured on the integer part of maxPrice followed by .00, plus 10dp of
        // padding, and is capped at half the screen width; each label gets 5dp less.
        String maxText = String.format(fmt, (int) maxPrice);
        TextPaint paint = new TextPaint();
        paint.setTextSize(DisplayUtils.spToPx(getActivity(), 12)); // 与 Y 轴上的文本大小相同
        int textWidth = (int) paint.measureText(maxText) + DisplayUtils.dpToPx(getActivity(), 10); // y坐标区域不能超过屏幕的一半，最大值前后各留5dp的边距。
        if (textWidth > metrics.widthPixels / 2) {
            textWidth = metrics.widthPixels / 2;
        }
        yAxisContainer.getLayoutParams().width = textWidth;
        yAxisContainer.requestLayout();

        for (int i = 0; i < yAxisLabels.size(); i++) {
            TextView tv = yAxisLabels.get(i);
            tv.getLayoutParams().width = textWidth - DisplayUtils.dpToPx(getActivity(), 5);
        }

        // Labels step down evenly from maxPrice. With max 105, min 95 and 4 cells the step is 2.5,
        // giving 105.0, 102.5, 100.0 and 97.5; the bottom label is then set from minPrice
        // directly, so it shows 95.0 without accumulated float error. Equal prices give a step of
        // 0, and every label shows the same value.
        float step = (maxPrice - minPrice) / gridCount; // y 轴上每个格子的差异
        float val = maxPrice;
        for (int i = 0; i < gridCount; i++) {
            yAxisLabels.get(i).setText(String.format("%.1f", val));
            val -= step;
        }

        yAxisLabels.get(yAxisLabels.size() - 1).setText(String.format("%.1f", minPrice));

        chartView.invalidate();
    }

    /**
     * Back pops the navigation stack when a NavigationFragment is attached. The history button and
     * taps on the chart open FullScreenTradeIndexActivity with the same category, and each range
     * tab highlights itself and refetches from its new start date.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            NavigationFragment fragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (fragment != null) {
                fragment.popBack(true);
            }
        } else if (v.getId() == R.id.btn_history || v == chartView) {
            Intent intent = new Intent(getActivity(), FullScreenTradeIndexActivity.class);
            intent.putExtra("category", category);
            getActivity().startActivity(intent);
        } else if (v == action1Layout) {
            selectRange(0);
            fetchTradeIndex();
        } else if (v == action2Layout) {
            selectRange(1);
            fetchTradeIndex();
        } else if (v == action3Layout) {
            selectRange(2);
            fetchTradeIndex();
        } else if (v == action4Layout) {
            selectRange(3);
            fetchTradeIndex();
        }
    }

    @Override
    public void onDraw(DrawingView view, Canvas canvas) {
        Paint pen = new Paint();
        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(ContextCompat.getColor(view.getContext(), R.color.main_background_light));
        pen.setStrokeWidth(1);
        pen.setAntiAlias(false);
        // Draws gridCount + 1 lines gridStep apart from 20dp down, matching the centres of the
        // y-axis labels.
        float y = DisplayUtils.dpToPx(view.getContext(), 20); // 从20dp开始绘制网格线
        for (int i = 0; i <= gridCount; i++) {
            // 绘制横线
            canvas.drawLine(0, y, view.getWidth(), y, pen);
            y += gridStep;
        }

        pen.setColor(0xff6baef8);
        pen.setStrokeWidth(DisplayUtils.dpToPx(view.getContext(), 1));

        if (priceList != null && priceList.size() > 0) {
            float height = gridStep * gridCount;
            float width = view.getWidth() - DisplayUtils.dpToPx(view.getContext(), 5);
            // Points run from x = 0 to the view width less 5dp; with 5 prices and a 1000 px span,
            // each step is 250 px.
            float barWidth = priceList.size() > 1 ? width / (priceList.size() - 1) : width;

            pen.setAntiAlias(true);
            JSONObject item = priceList.get(0);
            int top = DisplayUtils.dpToPx(view.getContext(), 20); // 与绘制网格时一样从20dp开始
            // maxPrice maps to the top line and minPrice to the bottom line. At density 3 with max
            // 105, min 95 and height 540, a price of 100 gives y = 0.5 * 540 + 60 = 330 px.
            // When all prices are equal the line is drawn on the top line.
            float priceRange = maxPrice > minPrice ? maxPrice - minPrice : 1f;
            y = (maxPrice - item.getFloat("price")) / priceRange * height + top;
            // 绘制 path
            Path path = new Path();
            path.moveTo(0, y);
            for (int i = 1; i < priceList.size(); i++) {
                item = priceList.get(i);
                y = (maxPrice - item.getFloat("price")) / priceRange * height + top;
                path.lineTo(i * barWidth, y);
            }

            canvas.drawPath(path, pen);

            pen.setColor(Color.DKGRAY);
            pen.setStyle(Paint.Style.FILL); // 画字体使用FILL，不描边
            pen.setStrokeWidth(1);
            pen.setTextSize(DisplayUtils.spToPx(view.getContext(), 12)); // 注意：设置字体大小使用sp
            // The first date is drawn left-aligned at x = 0.
            String day = priceList.get(0).getString("day");
            int textSize = DisplayUtils.spToPx(view.getContext(), 12);
            y = textSize + (view.getHeight() - DisplayUtils.dpToPx(view.getContext(), 30)); // 画字体的坐标是基线开始的，所以y坐标要增加字体高度
            canvas.drawText(day, 0, y, pen);

            // Last, 绘制日期刻度
            if (priceList.size() > 1) {
                day = priceList.get(priceList.size() - 1).getString("day");
                float fw = pen.measureText(day);
                // 日期标签的末端与右边缘有5dp的距离
                float x = view.getWidth() - DisplayUtils.dpToPx(view.getContext(), 5) - fw;
                canvas.drawText(day, x, y, pen);
            }

            // Middle, 绘制中间日期
            if (priceList.size() > 2) {
                // The middle label uses index size / 2, for example index 2 of 5 prices. It is
                // centred within the width that ends 5dp before the right edge.
                day = priceList.get(priceList.size() / 2).getString("day");
                float fw = pen.measureText(day);
                float x = (view.getWidth() - DisplayUtils.dpToPx(view.getContext(), 5) - fw) / 2;
                canvas.drawText(day, x, y, pen);
            }
        }
    }

    /**
     * Declines every touch event; the only chart interaction is the click handled in onClick.
     */
    @Override
    public boolean onTouchEvent(DrawingView view, MotionEvent event) {
        return false;
    }
}
