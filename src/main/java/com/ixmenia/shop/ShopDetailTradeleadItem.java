/*
 * Shows one trade lead in a sectioned grid as a cell half the span wide, with its area, a price
 * with an optional unit, its content text and a picture. Binding fills the text from the trade
 * lead JSON, then takes the picture from the media list. It either decodes a copy of that size
 * already on disk, marked in the "downloaded" preferences under a file id, width and height key,
 * or starts a background download. The image view is tagged with the bound item, so a late
 * download shows its picture only where that item is still bound. A click opens the trade lead
 * detail fragment through the navigation fragment, reusing one already registered under the same
 * tag.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradelead.TradeleadDetailFragment;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ShopDetailTradeleadItem extends AbstractSectionableItem {

    /**
     * Set on the first bind and read only by isLastItem, so it is null until this item has been
     * bound.
     */
    private FlexibleAdapter adapter = null;

    /**
     * Read on each bind and handed to the detail fragment on click.
     */
    public JSONObject tradelead;

    public ShopDetailTradeleadItem(MemberDetailSectionHeaderItem header, JSONObject tradelead) {
        super(header);

        this.tradelead = tradelead;
    }

    @Override
    public int getLayoutId() {
        return R.layout.shop_detail_tradelead_item;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Integer division: a span count of 4 gives 2, so two items fill a row.
        return (spanCount / 2);
    }

    /**
     * Creates the {@code ViewHolder} for this item.
     *
     * @param view    The {@code View} inflated in {@code onCreateViewHolder}
     * @param adapter The {@code Adapter}
     * @return The {@code ViewHolder}
     */
    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    /**
     * Binds the data of this item on the {@code ViewHolder}.
     *
     * @param adapter     The adapter
     * @param holder      The ViewHolder for this item
     * @param position    The position of this item in the adapter
     * @param payloads    List of partial changes
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        if (this.adapter == null) {
            this.adapter = adapter;
        }
        // Set on every bind, so a recycled holder's tag always points to the item it shows now.
        holder.ivDetail.setTag(this);

        DisplayMetrics metrics = holder.itemView.getResources().getDisplayMetrics();

        holder.tvArea.setText(tradelead.getString("full_area_name"));
        // getIntValue yields 0 for a missing price. With price 35 and unit "kg" the label is
        // "¥35元/kg"; with an empty or missing unit it is just "¥35".
        String price = String.format("¥%d", tradelead.getIntValue("price"));
        String priceUnit = tradelead.getString("price_unit_name");
        if (priceUnit != null && priceUnit.length() > 0)
            price += String.format("元/%s", priceUnit);

        holder.tvPrice.setText(price);

        String content = tradelead.getString("content");
        holder.tvContent.setText(content);

        JSONArray medias = tradelead.getJSONArray("medias");
        MyApplication app = (MyApplication) holder.itemView.getContext().getApplicationContext();
        // An empty or missing media list goes to the final else and leaves the view without a
        // picture.
        if (medias != null && medias.size() > 0) {
            // the last media of type 1 is the picture to show
            JSONObject image = null;
            for (int i = 0; i < medias.size(); i++) {
                JSONObject jsonObject = medias.getJSONObject(i);
                if (jsonObject.getIntValue("type") == 1) {
                    image = jsonObject;
                }
            }

            int id = 0;
            if (image != null)
                id = image.getIntValue("file_id");

            // An image without type 1, or with a file_id of 0 or below, clears the view in the
            // else branch.
            if (id > 0) {
                // Two columns with three 8 dp gaps, truncated by integer division. For example,
                // 1080 px with 8 dp = 24 px gives (1080 - 72) / 2 = 504.
                int width = (metrics.widthPixels - DisplayUtils.dpToPx(app, 8) * 3) / 2;
                int height = DisplayUtils.dpToPx(app, 120);

                // The key names both image and size, e.g. "57_504_360" for a 120 dp height at 3x
                // density, so each size is fetched and flagged separately.
                final String cacheKey = String.format("%d_%d_%d", id, width, height);
                String directory = FileUtils.createCacheDir("/Images/", app)
                        + String.format("%d", id);
                File dir = new File(directory);
                if (!dir.exists())
                    dir.mkdirs();

                // One file per size, named width_height, inside a folder per file id under the
                // Images cache folder.
                final String fileName = String.format("%s/%d_%d", directory, width, height);

                Bitmap bitmap = null;
                SharedPreferences preferences = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // If the flag is set but decoding fails, bitmap stays null and the download below
                // runs.
                boolean downloaded = preferences.getBoolean(cacheKey, false);
                if (downloaded) {
                    bitmap = BitmapUtils.decodeFile(fileName);

                    if (bitmap != null) {
                        holder.ivDetail.setImageBitmap(bitmap);
                        final int product_id = id;
                        BitmapCache.putBitmap(String.valueOf(product_id), width, height, bitmap);
                    }
                }

                if (bitmap == null) {
                    // Clears the flag so it becomes true again only after a downloaded file
                    // decodes.
                    preferences.edit().putBoolean(cacheKey, false).commit();

                    DeviceToken token = DeviceToken.load();
                    String deviceToken = token == null ? "" : token.deviceToken;

                    BaseMedia media = new BaseMedia();
                    // Locale.US keeps the digits ASCII in the URL; an absent token leaves
                    // device_token empty. title carries the path that the callback decodes.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), id, width, height, deviceToken);
                    media.title = fileName;

                    final int product_id = id;
                    // Weak references let the item and holder be collected while the task runs;
                    // the callback then returns without touching anything.
                    final WeakReference<ShopDetailTradeleadItem> itemRef = new WeakReference<>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                    new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            if (media == null)
                                return;

                            if (itemRef.get() == null || holderRef.get() == null)
                                return;

                            // Only a result of type 2 is decoded; other types change nothing.
                            if (media.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if (bitmap != null) {
                                    // Marked as downloaded only once the file decodes, so the next
                                    // bind of this size reads it from disk.
                                    app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(cacheKey, true).commit();
                                    // Only if the holder still shows this trade lead.
                                    if (holderRef.get().ivDetail.getTag() == itemRef.get())
                                        holderRef.get().ivDetail.setImageBitmap(bitmap);
                                    // Cached even when the holder now shows another trade lead.
                                    BitmapCache.putBitmap(String.valueOf(product_id), width, height, bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia object) {
                            download(object);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }
            } else {
                holder.ivDetail.setImageBitmap(null);
            }
        } else {
            holder.ivDetail.setImageBitmap(null);
        }
    }

    @Override
    public boolean isLastItem(int position) {
        // True for the last two positions, the final row of a two-column grid; with 9 items those
        // are 7 and 8. It needs a prior bind, since adapter is set there.
        return position >= adapter.getItemCount() - 2;
    }


    /**
     * Provide a reference to the views for each data item
     * Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends FlexibleViewHolder {
        /**
         * Filled by ButterKnife.bind in the constructor through the matching binding class, and
         * set back to null by its unbind.
         */
        @BindView(R.id.iv_detail)
        public ImageView ivDetail;
        @BindView(R.id.tv_content)
        public TextView tvContent;
        @BindView(R.id.tv_area)
        public TextView tvArea;
        @BindView(R.id.tv_price)
        public TextView tvPrice;
        @BindView(R.id.tv_count)
        public TextView tvCount;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view) {
            // The item is fetched from the adapter on each click, since a recycled holder may now
            // show a different trade lead.
            int position = getFlexibleAdapterPosition();

            FlexibleAdapter adapter = this.adapter;
            ShopDetailTradeleadItem item = (ShopDetailTradeleadItem) adapter.getItem(position);

            // Expects the context to be the Activity hosting a NavigationFragment under id
            // navigation_fragment; a cast fails otherwise.
            Activity activity = (Activity) view.getContext();
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager = navigationFragment.getCurrentManager();

            TradeleadDetailFragment fragment = null;
            int product_id = item.tradelead.getIntValue("id");
            // Class name plus trade lead id, e.g.
            // "com.ixmenia.tradelead.TradeleadDetailFragment42" for id 42, so each trade lead has
            // its own fragment entry.
            String tag = TradeleadDetailFragment.class.getName() + product_id;

            // Looked up in the navigation fragment's current manager, which is the one
            // pushFragment is then called on.
            fragment = (TradeleadDetailFragment) fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new TradeleadDetailFragment();
                Bundle params = new Bundle();
                // Arguments are attached only to a new fragment; a reused one keeps the trade lead
                // it was created with.
                params.putSerializable("tradelead", item.tradelead);
                fragment.setArguments(params);
            }

            navigationFragment.pushFragment(fragment, tag, true);
        }
    }
}
