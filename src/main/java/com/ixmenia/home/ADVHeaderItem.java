/*
 * A header item for a FlexibleAdapter list that shows an ad image gallery with a page indicator
 * and, below it, a horizontal strip of history entries. setAds and setAdvs store the data and
 * raise dirty flags; bindHolder rebuilds the gallery or strip adapter only while its flag is set,
 * then clears it. The item also remembers the gallery page: the ViewHolder writes currentPosition
 * and selectedIndex on page changes and in scrollToNext. bindHolder scrolls back to that page on
 * rebinding, and onClick opens the detail screen for the ad at selectedIndex.
 */
package com.ixmenia.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.ImageItem;
import com.ixmenia.database.MemberHistory;
import com.ixmenia.ixmenia.R;
import com.ixmenia.saleproduct.ProductDetailFragment2;
import com.ixmenia.shop.MemberDetailFragment;
import com.ixmenia.tradelead.TradeleadDetailFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractFlexibleItem;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.InfiniteScrollAdapter;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.PagerIndicator;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class ADVHeaderItem extends AbstractFlexibleItem
        implements View.OnClickListener {

    /**
     * History entries shown as CategoryItems in the strip; null or empty hides the strip and
     * shortens the header.
     */
    private List<MemberHistory> advs = null;
    /**
     * Set by setAdvs and cleared by bindHolder once the strip has been refilled.
     */
    private boolean dataChanged = false;
    private JSONArray ads = null;
    /**
     * Set by setAds and cleared by bindHolder once the gallery adapter has been replaced.
     */
    private boolean adsChanged = false;
    /**
     * Position in the wrapped infinite adapter, -1 until the gallery first reports a page; the
     * restore in bindHolder and scrollToNext do nothing while it is -1.
     */
    private int currentPosition = -1;
    /**
     * Index into ads for the page at currentPosition; onClick opens nothing while it lies outside
     * ads.
     */
    private int selectedIndex = -1;
    /**
     * Kept from the first bind; later binds don't replace it.
     */
    private FlexibleAdapter headerAdapter = null;

    @Override
    public int getLayoutId() {
        return R.layout.home_adv_header;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    public ViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    // binds data to the provided view holder
    public void bindHolder(final FlexibleAdapter adapter, final ViewHolder holder, int position, List payloads) {
        if (headerAdapter == null) {
            headerAdapter = adapter;
        }
        Context context = holder.itemView.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The strip's data is swapped only after setAdvs; otherwise the holder keeps the items it
        // already shows.
        if (dataChanged) {
            holder.historyAdapter.updateDataSet(buildAdItems());
            dataChanged = false;
        }

        if (adsChanged) {
            // A new infinite wrapper replaces the old one, and the indicator's page count is the
            // number of ads, not the wrapped count.
            FlexibleAdapter adapter1 = new FlexibleAdapter<>(buildGalleryItems(context));
            holder.galleryAdapter = InfiniteScrollAdapter.wrap(adapter1);
            holder.gallery.setAdapter(holder.galleryAdapter);
            holder.indicator.setPageCount(adapter1.getItemCount());
            adsChanged = false;
        }

        // restore the gallery page the user last saw
        if (ads != null && ads.size() > 0 && currentPosition != -1) {
            // Both values are needed: currentPosition scrolls the wrapped adapter, while
            // selectedIndex moves the indicator.
            holder.gallery.scrollToPosition(currentPosition);
            holder.indicator.setSelectedIndex(selectedIndex);
        }

        ((LinearLayout) holder.historyRecyclerView.getParent()).setVisibility(advs==null||advs.size()<=0 ? View.GONE : View.VISIBLE);
        ((FrameLayout) holder.gallery.getParent()).getLayoutParams().height = metrics.widthPixels / 2;
    }

    /**
     * Holds the gallery, indicator, history strip, title and arrow, reports gallery page changes
     * back into the ADVHeaderItem at its adapter position, and draws the arrow.
     */
    public static class ViewHolder extends FlexibleViewHolder
            implements DrawingView.DrawingViewListener, DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {

        @BindView(R.id.pager_indicator)
        public PagerIndicator indicator;
        @BindView(R.id.gallery)
        public DiscreteScrollView gallery;
        @BindView(R.id.history_recycler_view)
        public RecyclerView historyRecyclerView;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.dv_arrow)
        public DrawingView dvArrow;
        public InfiniteScrollAdapter galleryAdapter;
        public FlexibleAdapter<FlexibleItem> historyAdapter;

        /**
         * @param it      The header item supplying the gallery and history entries
         * @param view    The {@link View} being hosted in this ViewHolder
         * @param adapter The {@link FlexibleAdapter} for this ViewHolder
         */
        public ViewHolder(ADVHeaderItem it, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The fields are bound before anything below uses them.
            ButterKnife.bind(this, view);

            gallery.setOrientation(Orientation.HORIZONTAL);
            gallery.addOnItemChangedListener(this);
            gallery.setHasFixedSize(true);
            gallery.setItemTransformer(new ScaleTransformer.Builder()
                    .setScale(1.0f)
                    .build());

            ((SimpleItemAnimator) gallery.getItemAnimator()).setSupportsChangeAnimations(false);
            // The adapters are first built from the item's current data here; bindHolder rebuilds
            // them whenever a dirty flag is still set, which can include the first bind.
            FlexibleAdapter adapter1 = new FlexibleAdapter<>(it.buildGalleryItems(itemView.getContext()));
            galleryAdapter = InfiniteScrollAdapter.wrap(adapter1);
            gallery.setAdapter(galleryAdapter);
            indicator.setPageCount(adapter1.getItemCount());

            // The gallery's parent is half the screen width tall, e.g. 540 px on a 1080 px screen,
            // matching the 2:1 images from buildGalleryItems.
            DisplayMetrics metrics = itemView.getContext().getResources().getDisplayMetrics();
            ((FrameLayout) gallery.getParent()).getLayoutParams().height = metrics.widthPixels / 2;
            tvTitle.setTextColor(Color.GRAY);
            dvArrow.setDrawingViewListener(this);
            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            historyRecyclerView.setLayoutManager(manager);
            historyAdapter = new FlexibleAdapter<>(it.buildAdItems());
            historyRecyclerView.setAdapter(historyAdapter);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
        }

        /**
         * Finds the owning header item by this holder's position in the outer adapter and stores
         * both the wrapped and the real page, so a rebind can restore them and onClick knows which
         * ad is showing.
         */
        @Override
        public void onItemChanged(RecyclerView.ViewHolder currentItemHolder, int adapterPosition) {
            ADVHeaderItem it = (ADVHeaderItem) adapter.getItem(getFlexibleAdapterPosition());
            if (it != null) {
                it.currentPosition = adapterPosition;
                it.selectedIndex = galleryAdapter.getRealPosition(adapterPosition);
            }
            indicator.setSelectedIndex(galleryAdapter.getRealPosition(adapterPosition));
        }

        // draws the small downward arrow
        @Override
        public void onDraw(DrawingView view, Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // The triangle is 8 dp wide and 4 dp tall with its tip at x = 4 dp, the middle: at
            // density 2 the points are (0,0), (16,0) and (8,8).
            int width = DisplayUtils.dpToPx(view.getContext(), 8);
            int height = DisplayUtils.dpToPx(view.getContext(), 4);
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            path.lineTo(height, height);
            path.close();
            canvas.drawPath(path, paint);
        }

        /**
         * Returns false, so the arrow never consumes touches.
         */
        @Override
        public boolean onTouchEvent(DrawingView view, MotionEvent motionEvent) {
            return false;
        }

        /**
         * Moves the gallery on by one wrapped position and sets the indicator directly; it needs a
         * recorded page and at least one ad.
         */
        public void scrollToNext() {
            ADVHeaderItem it = (ADVHeaderItem) adapter.getItem(getFlexibleAdapterPosition());
            if (it == null || it.currentPosition == -1) return;
            if (it.ads == null || it.ads.size() <= 0) return;
            it.currentPosition += 1;
            it.selectedIndex = galleryAdapter.getRealPosition(it.currentPosition);
            gallery.smoothScrollToPosition(it.currentPosition);
            indicator.setSelectedIndex(it.selectedIndex);
        }
    }

    /**
     * Builds one ImageItem per ad, copying adv_file_id into a new object under file_id, sized full
     * screen width by half of it, with this item as the last argument; null or empty ads give an
     * empty list.
     */
    public List<FlexibleItem> buildGalleryItems(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        List<FlexibleItem> gallery = new ArrayList<FlexibleItem>();
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                JSONObject js = ads.getJSONObject(i);
                JSONObject tmp = new JSONObject();
                tmp.put("file_id", js.getIntValue("adv_file_id"));
                ImageItem item = new ImageItem(tmp, metrics.widthPixels, metrics.widthPixels/2, this);
                gallery.add(item);
            }
        }
        return gallery;
    }

    public void setAds(JSONArray ads) {
        this.ads = ads;
        this.adsChanged = true;
    }

    /**
     * One CategoryItem per history entry, in list order; null or empty gives an empty list.
     */
    public List<FlexibleItem> buildAdItems() {
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();
        if (advs != null && advs.size() > 0) {
            for (MemberHistory item : advs) {
                items.add(new CategoryItem(item));
            }
        }
        return items;
    }

    public void setAdvs(List<MemberHistory> advs) {
        this.advs = advs;
        this.dataChanged = true;
    }

    /**
     * The gallery (half the screen width) plus the 30dp history strip, which is hidden without
     * history.
     */
    public int getHeaderHeight(Context context) {
        int height = context.getResources().getDisplayMetrics().widthPixels / 2;
        if (advs != null && advs.size() > 0)
            height += DisplayUtils.dpToPx(context, 30);
        return height;
    }

    /**
     * Same result as getHeaderHeight: 540 px on a 1080 px screen without history, plus 30 dp (90
     * px at density 3) with history, giving 630.
     */
    public int computeHeaderHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int tmp = metrics.widthPixels / 2;
        if (advs != null && advs.size() > 0) {
            tmp += DisplayUtils.dpToPx(context, 30);
        }
        return tmp;
    }

    /**
     * The header spans every column whatever its position; the argument is ignored.
     */
    public boolean isFullSpan(int newPosition) {
        return true;
    }

    /**
     * Reuses a fragment already registered under a tag made of the class name and the id,
     * otherwise creates one carrying the id in its arguments, then pushes it onto the navigation
     * stack.
     */
    @Override
    public void onClick(View view) {
        Activity activity = (Activity) view.getContext();
        NavigationFragment fragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
        FragmentManager fm = fragment.getCurrentManager();
        // Does nothing until the gallery has reported a page that lies inside ads.
        if (selectedIndex < 0 || selectedIndex >= ads.size()) return;
        JSONObject js = ads.getJSONObject(selectedIndex);
        // fastjson's getIntValue gives 0 for a missing key, so an ad without a type falls through
        // to the member shop branch.
        int type = js.getIntValue("type");
        int detailId = js.getIntValue("detail_id");
        // type 1 opens a trade lead, type 2 a product, anything else a member shop
        if (type == 1) {
            JSONObject tradelead = new JSONObject();
            tradelead.put("id", detailId);
            int id = tradelead.getIntValue("id");
            String tag = TradeleadDetailFragment.class.getName() + id;
            TradeleadDetailFragment fgm = (TradeleadDetailFragment) fm.findFragmentByTag(tag);
            if (fgm == null) {
                fgm = new TradeleadDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("tradelead", tradelead);
                fgm.setArguments(bundle);
            }
            fragment.pushFragment(fgm, tag);
        } else if (type == 2) {
            JSONObject product = new JSONObject();
            product.put("id", detailId);
            int id = product.getIntValue("id");
            String tag = ProductDetailFragment2.class.getName() + id;
            ProductDetailFragment2 fgm = (ProductDetailFragment2) fm.findFragmentByTag(tag);
            if (fgm == null) {
                fgm = new ProductDetailFragment2();
                Bundle bundle = new Bundle();
                bundle.putSerializable("product", product);
                fgm.setArguments(bundle);
            }
            fragment.pushFragment(fgm, tag);
        } else {
            String tag = MemberDetailFragment.class.getName() + detailId;
            Fragment fgm = fm.findFragmentByTag(tag);
            if (fgm == null) {
                fgm = new MemberDetailFragment();
                Bundle bundle = new Bundle();
                // The member screen receives a CompanyProfile that carries only the id.
                CompanyProfile member = new CompanyProfile();
                member.memberId = detailId;
                bundle.putSerializable("member", member);
                fgm.setArguments(bundle);
            }
            fragment.pushFragment(fgm, tag, true);
        }
    }
}
