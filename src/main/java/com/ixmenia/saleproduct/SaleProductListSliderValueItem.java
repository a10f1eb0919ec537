/*
 * Shows and edits a distance limit for the product list through a slider row, storing the value in
 * the owning fragment's distance field. bindItem turns the stored distance into a slider position
 * and label. The holder's seek bar listener turns slider movement back into metres, with 0 meaning
 * no limit. The slider stays disabled until the owner has a location.
 */
package com.ixmenia.saleproduct;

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

public class SaleProductListSliderValueItem extends FlexibleItem {
    private WeakReference<SaleProductListFragment> ownerRef;

    public SaleProductListSliderValueItem (SaleProductListFragment owner) {
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_list_slider_value_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindItem(adapter, (ViewHolder) viewHolder, position, payloads);
    }

    public void bindItem(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // A distance of 0 or less means no limit and puts the thumb at progress 100, which
        // onProgressChanged maps back to 0 (100 * 120 = 12000, above 11950). Otherwise progress is
        // distance / 120 truncated, so 6100 metres gives 50.
        if (ownerRef.get().distance <= 0) {
            holder.seekBar.setProgress(100);
            holder.tvValue.setText("不限");
        } else {
            holder.seekBar.setProgress((int) (ownerRef.get().distance / 120F));
            holder.tvValue.setText(String.format("%d米以内", ownerRef.get().distance));
        }

        // Coordinates below -90 or -180 mean no position yet. The waiting text replaces the
        // distance label set above, so this check must come after it.
        if (ownerRef.get().location.x < -90 || ownerRef.get().location.y < -180) {
            holder.tvValue.setText("正在获取位置信息...");

            holder.seekBar.setEnabled(false);
        } else {
            holder.seekBar.setEnabled(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    public static class ViewHolder extends FlexibleViewHolder implements SeekBar.OnSeekBarChangeListener {
        @BindView(R.id.tv_name)
        public TextView tvName;

        @BindView(R.id.tv_value)
        public TextView tvValue;

        @BindView(R.id.seek_bar)
        public SeekBar seekBar;

        @BindView(R.id.tv_level1)
        public TextView tvLevel1;

        @BindView(R.id.tv_level2)
        public TextView tvLevel2;

        @BindView(R.id.tv_level3)
        public TextView tvLevel3;

        @BindView(R.id.tv_level4)
        public TextView tvLevel4;

        @BindView(R.id.tv_level5)
        public TextView tvLevel5;

        @BindView(R.id.tv_level6)
        public TextView tvLevel6;

        @BindView(R.id.tv_level7)
        public TextView tvLevel7;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

            // Seven fixed scale labels at 2000-metre steps, with the last one meaning no limit.
            // The distance calculation below does not read them.
            tvLevel1.setText("0");
            tvLevel2.setText("2000");
            tvLevel3.setText("4000");
            tvLevel4.setText("6000");
            tvLevel5.setText("8000");
            tvLevel6.setText("10000");
            tvLevel7.setText("不限");

            tvName.setText("距您距离");

            int foreColor = ContextCompat.getColor(itemView.getContext(), R.color.colorAccentDark_light);
            // Only the thumb is tinted with the accent color.
            seekBar.getThumb().setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);

            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so this runs for setProgress calls from bindItem as well as
            // for drags.
            int position = getAdapterPosition();
            SaleProductListSliderValueItem item = (SaleProductListSliderValueItem) adapter.getItem(position);

            if (item ==null || item.ownerRef.get() == null) return;

            // Each progress step is 120 metres; values near either end mean no limit.
            item.ownerRef.get().distance = progress * 120;

            // Results under 50 or over 11950 become 0. With 120-metre steps, that covers progress
            // 0 and any progress of 100 or more, while progress 99 still gives 11880 metres.
            if (item.ownerRef.get().distance < 50 || item.ownerRef.get().distance > 11950) {
                item.ownerRef.get().distance = 0;
            }

            if (item.ownerRef.get().distance <= 0) {
                tvValue.setText("不限");
            } else {
                tvValue.setText(String.format("%d米以内", item.ownerRef.get().distance));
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
