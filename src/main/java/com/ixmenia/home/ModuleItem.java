/*
 * Shows a home-list row holding a horizontal pager of two pages with an indicator, and keeps the
 * pager position across view recycling. The ViewHolder builds the pager, its looping adapter and
 * the indicator once, in its constructor. Each page change calls onItemChanged, which writes the
 * pager position and the page index into the ModuleItem at the holder's adapter position. When the
 * row is rebound, bindViewHolder reads those two fields back, scrolls the pager and selects the
 * indicator. The state therefore lives on the item, not on the reusable holder.
 */
package com.ixmenia.home;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.InfiniteScrollAdapter;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.PagerIndicator;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class ModuleItem extends AbstractHeaderItem {
    // last pager position and page index, restored when the holder is rebound
    private int savedPosition = -1;
    /**
     * Both fields stay -1 until the first onItemChanged. They are only ever written together, so
     * bind checks savedPosition alone.
     */
    private int savedPage = -1;

    public ModuleItem(ADVHeaderItem headerItem) {
        super(headerItem);
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_module_item;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Before the first page change nothing is restored, and the pager stays where its
        // constructor left it.
        if(savedPosition != -1){
            holder.pager.scrollToPosition(savedPosition);
            holder.indicator.setSelectedIndex(savedPage);
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    /**
     * Listens to its own pager, so each page change reaches both the indicator and the bound item.
     */
    public static class ViewHolder extends FlexibleViewHolder implements DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {

        @BindView(R.id.pager)
        public DiscreteScrollView pager;
        @BindView(R.id.pager_indicator)
        public PagerIndicator indicator;

        public InfiniteScrollAdapter pagerAdapter;

        public ViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);
            // Views must be bound before the setup below, because every following step
            // dereferences pager or indicator.
            ButterKnife.bind(this, itemView);

            pager.setOrientation(Orientation.HORIZONTAL);
            pager.addOnItemChangedListener(this);
            pager.setHasFixedSize(true);

            pager.setItemTransformer(
                    new ScaleTransformer.Builder()
                            .setScale(1f)
                            .build()
            );

            ((SimpleItemAnimator)pager.getItemAnimator()).setSupportsChangeAnimations(false);

            FlexibleAdapter<FlexibleItem> innerAdapter = new FlexibleAdapter<>(createPageItems());
            // Wraps the two-page adapter so the pager can keep scrolling past its ends. Pager
            // positions then differ from page indices, which is why getRealPosition is used
            // wherever a page index is needed.
            pagerAdapter = InfiniteScrollAdapter.wrap(innerAdapter);
            pager.setAdapter(pagerAdapter);

            indicator.setOverlayerDrawable(null);
            Context context = itemView.getContext();
            // Indicator size in pixels is 1.2 times 6dp, rounded by adding 0.5 and truncating. For
            // example, if dpToPx returns 12, the result is (int)(14.4 + 0.5) = 14.
            int size = (int) (1.2f * DisplayUtils.dpToPx(context, 6.0f) + 0.5f);
            int strokeColor = ContextCompat.getColor(context, R.color.material_translucent_black_800);

            // The selected and normal drawables differ only in color. Both take half of size and
            // 1dp converted to pixels.
            indicator.setCurrentDrawable(DrawableUtils.createStrokedRect(size / 2f,strokeColor,
                    DisplayUtils.dpToPx(context, 1.0f),strokeColor));
            int generalColor = ContextCompat.getColor(context, R.color.material_translucent_black_400);
            indicator.setNormalDrawable(DrawableUtils.createStrokedRect(size / 2f,generalColor,
                    DisplayUtils.dpToPx(context, 1.0f),generalColor));

            // The page count comes from the inner adapter, which holds two items, not from the
            // wrapping adapter.
            indicator.setPageCount(innerAdapter.getItemCount());
        }

        private List<FlexibleItem> createPageItems() {
            // Fixed at two pages, created with indices 0 and 1.
            int size = 2;
            List<FlexibleItem> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                items.add(new ModulePagerItem(i));
            }
            return items;
        }

        @Override
        public void onItemChanged(RecyclerView.ViewHolder currentItemHolder, int adapterPosition) {
            // Looks up the item by this holder's own position in the outer list. The
            // adapterPosition argument is a position inside the pager, not in that list.
            ModuleItem item = (ModuleItem) adapter.getItem(getAdapterPosition());
            if(item != null){
                item.savedPosition = adapterPosition;
                item.savedPage = pagerAdapter.getRealPosition(adapterPosition);
            }

            // The indicator is updated even when no item was found.
            indicator.setSelectedIndex(pagerAdapter.getRealPosition(adapterPosition));
        }
    }
}
