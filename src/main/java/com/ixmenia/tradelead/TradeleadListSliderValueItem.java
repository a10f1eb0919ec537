/*
 * Draws the distance slider row and keeps the fragment's distance, in meters, in step with the
 * SeekBar. Progress and distance are tied by a factor of 120: binding sets progress to distance /
 * 120, and dragging sets distance to progress * 120. A distance of 0 or less means no limit. While
 * the fragment's location has x below -90 or y below -180, the row shows a waiting message and the
 * slider is disabled.
 */
package com.ixmenia.tradelead;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class TradeleadListSliderValueItem extends FlexibleItem {
    private WeakReference<TradeleadListFragment> parentRef;

    public TradeleadListSliderValueItem(TradeleadListFragment parent) {
        parentRef = new WeakReference<>(parent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_slider_value_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {
        // No limit places the slider at progress 100.
        if (parentRef.get().distance <= 0) {
            holder.seekBar.setProgress(100);
            holder.tvValue.setText("不限");
        } else {
            // The cast truncates: 6000 m gives progress 50, and 5000 m gives 41.67, stored as 41.
            holder.seekBar.setProgress((int) (parentRef.get().distance / 120f));
            holder.tvValue.setText(String.format("%d米以内", parentRef.get().distance));
        }

        // Coordinates below these bounds are treated as no position yet. The message replaces the
        // distance text set above, and dragging is blocked.
        if (parentRef.get().location.x < -90f || parentRef.get().location.y < -180f) {
            holder.tvValue.setText("正在获取位置信息...");
            holder.seekBar.setEnabled(false);
        } else {
            holder.seekBar.setEnabled(true);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    /**
     * Reports the item as enabled at every position.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public static class ViewHolder extends FlexibleViewHolder implements SeekBar.OnSeekBarChangeListener {
        @BindView(R.id.tv_level1) public TextView tvLevel1;
        @BindView(R.id.tv_level2) public TextView tvLevel2;
        @BindView(R.id.tv_level3) public TextView tvLevel3;
        @BindView(R.id.tv_level4) public TextView tvLevel4;
        @BindView(R.id.tv_level5) public TextView tvLevel5;
        @BindView(R.id.tv_level6) public TextView tvLevel6;
        @BindView(R.id.tv_level7) public TextView tvLevel7;
        @BindView(R.id.tv_name) public TextView tvName;
        @BindView(R.id.tv_value) public TextView tvValue;
        @BindView(R.id.seek_bar) public SeekBar seekBar;
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // Seven tick labels in 2000 m steps, ending with the no-limit label. They are fixed
            // text, set once per holder.
            tvLevel1.setText("0");
            tvLevel2.setText("2000");
            tvLevel3.setText("4000");
            tvLevel4.setText("6000");
            tvLevel5.setText("8000");
            tvLevel6.setText("10000");
            tvLevel7.setText("不限");
            tvName.setText("距您距离");

            int color = ContextCompat.getColor(itemView.getContext(), R.color.colorAccentDark_light);
            // Tints the thumb with the accent color. SRC_IN keeps the thumb's shape and replaces
            // its colors.
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.setOnSeekBarChangeListener(this);
        }

        // SeekBar
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so this also runs for setProgress calls made in bind.
            int position = getAdapterPosition();
            TradeleadListSliderValueItem item = (TradeleadListSliderValueItem) adapter.getItem(position);
            if (item != null && item.parentRef.get() != null) {
                // Example: progress 50 gives 6000 m, while progress 100 gives 12000 m, which
                // exceeds 11950 and becomes 0, meaning no limit.
                item.parentRef.get().distance = progress * 120;
                // Progress 0 gives 0 m, which is under 50, so both ends of the track mean no
                // limit.
                if (item.parentRef.get().distance < 50 || item.parentRef.get().distance > 11950) {
                    item.parentRef.get().distance = 0;
                }
                // The label is set here directly, because this callback does not ask the adapter
                // to rebind the row.
                if (item.parentRef.get().distance <= 0) {
                    tvValue.setText("不限");
                } else {
                    tvValue.setText(String.format("%d米以内", item.parentRef.get().distance));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
