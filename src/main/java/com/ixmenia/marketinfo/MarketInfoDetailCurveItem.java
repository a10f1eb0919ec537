/*
 * Shows a price history as a line chart inside a flexible adapter list. The constructor scans the
 * JSON points once for their highest and lowest "price". bindViewHolder sizes and fills the Y-axis
 * labels from those bounds. The holder's DrawingView callback paints the grid lines, the curve and
 * up to three dates from the same bounds, and both the labels and the drawing depend on the
 * gridCount and gridSpacing the holder computes once in its constructor. Tapping the row opens a
 * full-screen chart with a summary of the last two points and renamed copies of all points.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradeindex.FullScreenTradeIndexActivity;
import com.solbetec.util.DisplayUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.DrawingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 行情详情，曲线图条目
 */
public class MarketInfoDetailCurveItem extends FlexibleItem<MarketInfoDetailCurveItem.ViewHolder> {

    /**
     * Points are read by key: each entry needs a "price", and drawing and tapping also read its
     * "date" string.
     */
    private JSONArray priceList;
    /**
     * Bounds shared by the Y labels and the curve. On an empty list they stay at 0 and
     * Float.MAX_VALUE.
     */
    private float maxPrice,minPrice;

    public MarketInfoDetailCurveItem(JSONArray priceList) {
        this.priceList = priceList;
        this.maxPrice=0;
        this.minPrice=Float.MAX_VALUE;
        // One pass finds both bounds; for example, prices 80, 100 and 60 give maxPrice 100 and
        // minPrice 60.
        for (int i = 0; i < priceList.size(); i++) {
            JSONObject pro = priceList.getJSONObject(i);
            float price = pro.getFloat("price");
            if(price>this.maxPrice)
                this.maxPrice=price;
            if(price<this.minPrice)
                this.minPrice=price;
        }


    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_detail_curve_item;
    }

    /**
     * Fixed row height of 240dp, converted to pixels for the current screen density.
     */
    public int getChartHeight(Context context){
        int fix_height = 240;
        return DisplayUtils.dpToPx(context, fix_height);
    }

    @Override
    public MarketInfoDetailCurveItem.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoDetailCurveItem.ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MarketInfoDetailCurveItem.ViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // 计算Y轴的数值文本宽度，多留出10dp以作左右间隔，但不能超过屏幕宽度的50%.
        String strWidth = String.format("%d.00", (int)this.maxPrice);
        TextPaint paint = new TextPaint();
        paint.setTextSize(DisplayUtils.spToPx(context, 12));  //文字像素
        // The sample text is the integer part of maxPrice followed by ".00", measured at 12sp, the
        // labels' text size; for example, maxPrice 1234.5 measures "1234.00".
        int ytw = (int) paint.measureText(strWidth) + DisplayUtils.dpToPx(context, 10);
        if(ytw > dm.widthPixels/2)
            ytw = dm.widthPixels/2;
        // The column and every label are resized on each bind. Labels are 5dp narrower than the
        // column, so their right-aligned text ends 5dp short of the column's edge.
        holder.llYCooder.getLayoutParams().width = ytw;
        for (int i = 0; i < holder.labelViews.size(); i++) {
            holder.labelViews.get(i).getLayoutParams().width = ytw -DisplayUtils.dpToPx(context, 5);
        }

        // 计算Y轴数值标签的内容
        float dis = (this.maxPrice - this.minPrice) / holder.gridCount;
        // Steps down from maxPrice by one grid interval per label; for example, max 100, min 60
        // and gridCount 4 give dis 10 and labels 100, 90, 80 and 70.
        float val = this.maxPrice;
        // Only the first gridCount of the gridCount+1 labels are filled here; the extra bottom
        // label gets minPrice below, which is 60 in that example.
        for (int i = 0; i < holder.gridCount; i++) {
            holder.labelViews.get(i).setText(String.format("%.1f", val));
            val -= dis;
        }
        // 最后一个标签填充 MIN
        holder.labelViews.get(holder.labelViews.size()-1).setText(String.format("%.1f", this.minPrice));

    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Holds the Y-axis label column and the drawing surface. It receives the DrawingView's draw
     * and touch callbacks, so the chart is painted here using whichever item the adapter currently
     * has at this holder's position.
     */
    public static class ViewHolder extends FlexibleViewHolder implements DrawingView.DrawingViewListener {
        /**
         * Number of grid intervals; there are gridCount+1 grid lines and labels.
         */
        private int gridCount;
        /**
         * Pixel distance between grid lines, shared by the label margins and onDraw.
         */
        private int gridSpacing;    //网格空间
        @BindView(R.id.ll_y_cooder)
        public LinearLayout llYCooder;
        @BindView(R.id.dv_graphy)
        public DrawingView dvGraphy;

        private List<TextView> labelViews;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // Registered before any data is bound; onDraw looks the item up from the adapter each
            // time and skips drawing when it is null.
            this.dvGraphy.setDrawingViewListener(this);

            int fix_height = 234;

            int graphyHeight = DisplayUtils.dpToPx(itemView.getContext(), fix_height); // 绘图区域的高度
            int b_height = DisplayUtils.dpToPx(itemView.getContext(), 60);  // 底部高度

            // Counts how many intervals of at least 40dp fit in the 234dp drawing height minus the
            // 60dp bottom area. At density 1 that is 174/40 = 4 intervals, with spacing 174/4 =
            // 43px; integer division lets the grid end a few pixels short of 174.
            this.gridCount = (graphyHeight - b_height)/DisplayUtils.dpToPx(itemView.getContext(), 40);
            this.labelViews = new ArrayList<>(this.gridCount+1);
            this.gridSpacing = (graphyHeight - b_height)/this.gridCount;
            // Builds the gridCount+1 labels once, so bindViewHolder can index them without adding
            // views.
            for (int i = 0; i <= this.gridCount; i++) {
                TextView tvLabel = new TextView(itemView.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(itemView.getContext(), 20));
                // The first label, 20dp tall with a 10dp top margin, is centred on the first grid
                // line drawn at 20dp. Each later margin is gridSpacing minus the label height, so
                // label centres stay one gridSpacing apart, 43px in the example.
                if(i==0)
                    params.topMargin = DisplayUtils.dpToPx(itemView.getContext(), 10);   //图表顶部增加10dp空白
                else
                    params.topMargin = this.gridSpacing - DisplayUtils.dpToPx(itemView.getContext(), 20);  //20:标签高度
                tvLabel.setLayoutParams(params);
                tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvLabel.setTextColor(Color.DKGRAY);
                tvLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);

                llYCooder.addView(tvLabel);
                labelViews.add(tvLabel);
            }


        }

        @Override
        public void onDraw(DrawingView view, Canvas canvas) {
            // The item is looked up on every draw because holders are reused across positions; a
            // null item draws nothing.
            MarketInfoDetailCurveItem item = (MarketInfoDetailCurveItem) adapter.getItem(getAdapterPosition());
            if(item!=null) {
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setColor(ContextCompat.getColor(view.getContext(), R.color.main_background_light));
                p.setStrokeWidth(1);
                p.setAntiAlias(false);

                // The grid starts 20dp down, the same offset used as paddingTop for the curve, so
                // the top line matches maxPrice.
                float sy = DisplayUtils.dpToPx(view.getContext(), 20);

                // 绘制网络线
                for (int i = 0; i <= this.gridCount; i++) {
                    canvas.drawLine(0, sy, view.getWidth(), sy, p);
                    sy += this.gridSpacing;
                }

                // 绘制曲线
                p.setColor(0xFF6BAEF8);
                p.setStrokeWidth(DisplayUtils.dpToPx(view.getContext(), 1));

                if(item.priceList!=null && item.priceList.size()>0){
                    // Height from the first grid line to the last; for example, 4 × 43 = 172px.
                    float graphyHeight = (this.gridCount * this.gridSpacing);
                    // Horizontal step per point across the width minus a 5dp right margin. With a
                    // single point the step stays the full width, but the path has only its
                    // starting point.
                    float graphyWidth = (view.getWidth() - DisplayUtils.dpToPx(view.getContext(), 5));
                    if(item.priceList.size()>1)
                        graphyWidth /= (item.priceList.size()-1);   //把图表宽度按数据点均分

                    float linex;
                    float liney;

                    p.setAntiAlias(true);

                    JSONObject itemComp = item.priceList.getJSONObject(0);
                    int paddingTop = DisplayUtils.dpToPx(view.getContext(), 20);
                    float priceRange = item.maxPrice-item.minPrice;
                    if(priceRange<=0)
                        priceRange = 1;     //所有价格相同时，曲线画在顶部网格线上
                    // A point's y is paddingTop plus its distance below maxPrice as a share of the
                    // range; for example, max 100, min 60 and price 80 give 20dp + 0.5 × 172.
                    liney = paddingTop + ((item.maxPrice-itemComp.getFloat("price")) / priceRange) * graphyHeight;

                    Path chartPath = new Path();
                    // The first point sits at x 0 and later points at i times the step, so the
                    // last point reaches the width minus 5dp.
                    chartPath.moveTo(0, liney);

                    for (int i = 1; i < item.priceList.size(); i++) {
                        itemComp = item.priceList.getJSONObject(i);
                        linex = graphyWidth * i;
                        liney = paddingTop + ((item.maxPrice-itemComp.getFloat("price")) / priceRange) * graphyHeight;

                        chartPath.lineTo(linex, liney);
                    }
                    canvas.drawPath(chartPath, p);

                    // 绘制底部日期
                    p.setColor(Color.DKGRAY);
                    p.setStyle(Paint.Style.FILL);
                    p.setStrokeWidth(1);
                    p.setTextSize(DisplayUtils.spToPx(view.getContext(), 12));  //文字像素

                    String mes = item.priceList.getJSONObject(0).getString("date");
                    float textH = DisplayUtils.spToPx(view.getContext(), 12);
                    float ay = textH + (view.getHeight() - DisplayUtils.dpToPx(view.getContext(), 30));
                    // The first date is left-aligned at x 0.
                    canvas.drawText(mes, 0, ay, p);
                    // 绘制底部日期
                    if(item.priceList.size()>1) {
                        mes = item.priceList.getJSONObject(item.priceList.size() - 1).getString("date");
                        // The last date is right-aligned 5dp from the edge, matching the curve's
                        // right margin.
                        canvas.drawText(mes, view.getWidth() - DisplayUtils.dpToPx(view.getContext(), 5) - p.measureText(mes), ay, p);
                    }
                    // 绘制底部日期
                    if(item.priceList.size()>2) {
                        // The middle point is index size/2, for example 3 for 7 points; its date
                        // is centred within the width minus 5dp and is drawn only when there are
                        // at least three points.
                        mes = item.priceList.getJSONObject(item.priceList.size() / 2).getString("date");
                        canvas.drawText(mes, (view.getWidth() - DisplayUtils.dpToPx(view.getContext(), 5) - p.measureText(mes))/2, ay, p);
                    }
                }


            }
        }

        @Override
        public boolean onTouchEvent(DrawingView view, MotionEvent event) {
            return false;
        }


        @Override
        public void onClick(View v) {
            Activity activity = (Activity) v.getContext();

            int position = this.getAdapterPosition();
            MarketInfoDetailCurveItem item = (MarketInfoDetailCurveItem) adapter.getItem(position);
            // Needs at least two points because the change is taken between the last two; with one
            // point or an empty list, a tap does nothing.
            if(item.priceList!=null && item.priceList.size()>1){
                JSONObject last = item.priceList.getJSONObject(item.priceList.size()-1);
                JSONObject prev = item.priceList.getJSONObject(item.priceList.size()-2);
                // For example, prev 50 and last 52 give diff_price 2 and diff_percent 4.
                float diff = last.getFloat("price") - prev.getFloat("price");

                JSONObject category = new JSONObject();
                category.put("name", "价格走势");
                category.put("latest_day", last.getString("date"));
                category.put("latest_price", last.getFloatValue("price"));
                category.put("diff_price", diff);
                category.put("diff_percent", (diff/prev.getFloat("price"))*100);

                ArrayList<JSONObject> nodes = new ArrayList<>(item.priceList.size());
                for (int i = 0; i < item.priceList.size(); i++) {
                    // Nodes carry the date under "day" instead of "date", on a copy: the curve
                    // still draws its dates from the points.
                    JSONObject node = new JSONObject(new HashMap<String, Object>(item.priceList.getJSONObject(i)));
                    node.put("day", node.getString("date"));
                    node.remove("date");
                    nodes.add(node);
                }

                // 打开全屏图表界面
                Intent intent = new Intent(activity, FullScreenTradeIndexActivity.class);
                intent.putExtra("category", category);
                intent.putExtra("nodes", nodes);
                activity.startActivity(intent);
            }

        }
    }

}
