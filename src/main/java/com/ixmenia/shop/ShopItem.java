/*
 * Shows one shop as a list row: a header with the shop's name, portrait and a caption, above a
 * nested three-column grid of up to three new products. bindViewHolder reads the shop's JSON and
 * loads the portrait in three steps: from a memory cache, then from a disk file whose completeness
 * is tracked in the "downloaded" preferences, and finally from the server on a background task.
 * Row and grid heights are computed from screen width, so the grid is sized before its tiles are
 * laid out. Tapping the row opens the member detail screen, reusing a fragment already kept under
 * the same tag.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShopItem extends FlexibleItem<ShopItem.ViewHolder>{
    /**
     * The shop's JSON as received. bindViewHolder, onClick and getNewProductItems all read from
     * it.
     */
    public JSONObject data;

    public ShopItem(JSONObject data) {
        this.data = data;
    }

    /**
     * Turns at most the first three new_products entries into tiles that share one column width.
     * It returns an empty list when the array is missing or empty, which leaves the grid with no
     * tiles.
     */
    private List<FlexibleItem> getNewProductItems(Context context){
        int maxItemCount = 3;
        JSONArray newProducts = data.getJSONArray("new_products");
        List<FlexibleItem> flexibleItemList = new ArrayList<>();
        if(newProducts != null && newProducts.size() > 0){
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int padding = DisplayUtils.dpToPx(context, 10 + 45 + 45);
            // Screen width minus 100 dp, split three ways. For example, 1080 px wide at 2 px per
            // dp gives (1080 - 200) / 3 = 293 px.
            int columnWidth = (metrics.widthPixels - padding) / 3;
            for(int i=0; i<maxItemCount && i<newProducts.size(); i++){
                JSONObject product = newProducts.getJSONObject(i);
                ShopNewProductItem item = new ShopNewProductItem(product, columnWidth);
                flexibleItemList.add(item);
            }
        }
        return flexibleItemList;
    }
    @Override
    public int getLayoutId() {
        return R.layout.shop_item;
    }

    /**
     * Grid height is zero without new products. Otherwise it is one row of square tiles, using the
     * same column width as getNewProductItems, plus 38 dp; with the numbers above, that is 76 +
     * 293 = 369 px.
     */
    public int getItemHeight(Context context){
        int height = 0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONArray newProducts = data.getJSONArray("new_products");
        if(newProducts != null && newProducts.size() > 0){
            int contentHeight = DisplayUtils.dpToPx(context, 38);
            int padding = DisplayUtils.dpToPx(context, 10 + 45 + 45);
            int columnHeight = (metrics.widthPixels - padding) / 3;
            height += contentHeight+columnHeight;
        }
        return height;
    }
    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // The shop name is used when it is non-empty; otherwise the caption is formatted from the
        // name field.
        String shop_name = data.getString("shop_name");
        if(shop_name != null && shop_name.length() > 0){
            holder.tvMember.setText(shop_name);
        }else {
            holder.tvMember.setText(String.format("%s的店铺", data.getString("name")));
        }
        final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
        final int portraitId = data.getIntValue("portrait_file_id");
        // The tag is set before any load, even for id 0. A download that finishes later for a shop
        // this holder showed earlier then fails the tag check and leaves the image alone.
        holder.ivPortrait.setTag(portraitId);
        if(portraitId > 0){
            Bitmap bitmap;
            final int w = DisplayUtils.dpToPx(app, 42);
            final int h = w;
            // Key for the download flag: portrait 57 at 84 px gives "57_84_84". The memory cache
            // is keyed separately, by id and size.
            final String cacheKey = String.format("%d_%d_%d", portraitId, w, h);
            // A memory hit skips both disk and network.
            bitmap = BitmapCache.getBitmap(String.valueOf(portraitId), w, h);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            } else {
                final SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // One cache folder per portrait id, created so the download can write filePath,
                // which is folder + "/w_h", inside it.
                final String dir = FileUtils.createCacheDir("/Images/", app) + String.format("%d", portraitId);
                final File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                final String filePath = String.format("%s/%d_%d", dir, w, h);
                // The flag only records that a complete file was written. If the file decodes to
                // null, the code falls through to a fresh download.
                boolean downloaded = sp.getBoolean(cacheKey, false);
                if (downloaded) {
                    bitmap = BitmapUtils.decodeFile(filePath);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(portraitId), w, h, bitmap);
                    }
                }
                if (bitmap == null) {
                    // With the flag cleared first, the file at filePath is trusted again only
                    // after a download decodes successfully, which is where the flag is set back
                    // to true.
                    sp.edit().putBoolean(cacheKey, false).commit();//重置下载
                    DeviceToken token = DeviceToken.load();
                    // Without a stored token, the request carries an empty device_token.
                    String deviceToken = (token == null) ? "" : token.deviceToken;
                    BaseMedia media = new BaseMedia();
                    // The task receives the request URL in subtitle and the target path in title,
                    // both carried by this media object.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), portraitId, w, h, deviceToken);
                    media.title = filePath;
                    // Weak references let the item and holder be collected while the download
                    // runs; in that case the callback does nothing.
                    final WeakReference<ShopItem> weakItem = new WeakReference<ShopItem>(this);
                    final WeakReference<ViewHolder> weakHolder = new WeakReference<ViewHolder>(holder);
                    FileDownloadTask task = new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            if(media != null && weakItem.get() != null && weakHolder.get() != null){
                                // 2 marks a finished download
                                if (media.type == 2) {
                                    Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                    if (bitmap != null) {
                                        SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                        sp.edit().putBoolean(cacheKey, true).commit();//设置已下载
                                        // A holder since bound to another shop keeps its portrait.
                                        if(Integer.valueOf(portraitId).equals(weakHolder.get().ivPortrait.getTag()))
                                            weakHolder.get().ivPortrait.setImageBitmap(bitmap);

                                        BitmapCache.putBitmap(String.valueOf(portraitId), w, h, bitmap);
                                    }
                                }
                            }
                        }
                        @Override
                        protected void onPostExecute(BaseMedia media){
                            // AsyncTask runs onPostExecute on the main thread, so the callback may
                            // update views.
                            download(media);
                        }
                    };

                    // The thread pool executor lets several portraits download at once instead of
                    // queuing behind one another.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
                }
            }
        }else {
            // With no portrait id, the bundled default image is shown on a white background.
            Bitmap bitmap = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bitmap);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }

        JSONArray newProducts = data.getJSONArray("new_products");
        if(newProducts != null && newProducts.size() > 0){
            holder.tvSubTitle.setText("本店有上新: ");
        }else {
            holder.tvSubTitle.setText("暂无新品");
        }

        // Heights are reset on every bind because a recycled holder may last have shown a shop
        // with a different grid. Example: a 369 px grid plus 66 dp (132 px) gives a 501 px row,
        // while a shop with no new products gets a 132 px row.
        holder.recyclerView.getLayoutParams().height = getItemHeight(holder.itemView.getContext());
        holder.itemView.getLayoutParams().height = DisplayUtils.dpToPx(app, 66) + holder.recyclerView.getLayoutParams().height;
        // Replaces the grid's tiles with this shop's, or empties the grid.
        holder.adapter.updateDataSet(getNewProductItems(holder.itemView.getContext()));
    }

    /**
     * Holds the header views and a nested grid whose adapter is created once per holder and
     * refilled on each bind.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.tv_member)
        public TextView tvMember;
        @BindView(R.id.tv_sub_title)
        public TextView tvSubTitle;
        @BindView(R.id.fl_arrow)
        public FrameLayout flArrow;
        @BindView(R.id.media_recycler_view)
        public RecyclerView recyclerView;

        public FlexibleAdapter<FlexibleItem> adapter;

        public ViewHolder(ShopItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // The arrow stays hidden for every shop row.
            flArrow.setVisibility(View.GONE);
            setupRecyclerView(item);
        }

        private void setupRecyclerView(final ShopItem item){
            // Starts empty; bindViewHolder fills it through updateDataSet.
            adapter = new FlexibleAdapter<>(null);
            recyclerView.setAdapter(adapter);
            // Change animations are turned off next, so updated tiles are redrawn without the
            // default cross-fade.
            recyclerView.setHasFixedSize(true);
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            GridLayoutManager manager = new GridLayoutManager(itemView.getContext(), 3);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Each tile reports its own span out of the grid's three.
                    return adapter.getItem(position).getSpanSize(3, position);
                }
            });
            recyclerView.setLayoutManager(manager);
            // An 8 dp margin is set on all four sides of each new-product tile view.
            int margin = DisplayUtils.dpToPx(itemView.getContext(), 8);
            DividerBuilder builder = new DividerBuilder(itemView.getContext())
                    .addItemViewType(R.layout.shop_new_product_item, margin, margin, margin, margin)
                    .withEdge(true);
            recyclerView.addItemDecoration(builder);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The shop at this adapter position is parsed into a CompanyProfile, whose member id
            // keys the detail fragment.
            ShopItem item = (ShopItem)super.adapter.getItem(position);
            Activity activity = (Activity)view.getContext();
            MyApplication app = (MyApplication)activity.getApplicationContext();
            // The navigation fragment in the activity's layout supplies the fragment manager used
            // both for the lookup and for the push.
            NavigationFragment fragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = fragment.getCurrentManager();

            CompanyProfile companyProfile = new CompanyProfile();
            companyProfile.parseFromJson(item.data);

            // Tag is the class name plus member id. A fragment already held under that tag is
            // reused with its original arguments; otherwise a new one receives the parsed profile.
            final String fragmentTag = MemberDetailFragment.class.getName() + companyProfile.memberId;

            Fragment destFragment = manager.findFragmentByTag(fragmentTag);
            if (destFragment == null) {
                destFragment = new MemberDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("member", companyProfile);
                destFragment.setArguments(bundle);
            }
            fragment.pushFragment(destFragment, fragmentTag, true);
        }
    }
}
