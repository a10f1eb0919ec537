/*
 * A sectionable list row under a CommonSectionHeaderItem that shows one related product: shop
 * name, title, detail, price with unit, a 24dp seller portrait and a 100x75dp cover image. Each
 * image is looked up in layers. The portrait is tried first in the in-memory BitmapCache. Both
 * images are then read from a local file marked as downloaded in the "downloaded"
 * SharedPreferences, and if that fails a FileDownloadTask fetches them from the API's
 * GetImageWithSize endpoint. The bound item is stored as a tag on the row view, so a finished
 * download can see whether the holder was rebound to another product before drawing. Clicking a
 * row pushes a ProductDetailFragment2 for the product.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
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
import com.solbetec.util.JsonUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;
import com.ixmenia.database.DeviceToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * 普通商品项
 */

public class RelatedProductItem extends AbstractSectionableItem {
    /**
     * Captured on the first bind only; isSwipeable reads it, so it must not be called before this
     * item has been bound once.
     */
    private FlexibleAdapter adapter = null;
    public JSONObject product;

    public RelatedProductItem(CommonSectionHeaderItem header, final JSONObject product) {
        super(header);
        this.product = product;
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_related_item;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder inHolder, int position, List payloads) {
        // Forwards to the typed overload; a holder not created by this item type throws
        // ClassCastException on the cast.
        this.bindViewHolder(adapter, (ViewHolder) inHolder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List<Object> payloads) {
        if(this.adapter == null)
            this.adapter = adapter;

        // Marks which item this row currently shows; both download callbacks compare this tag with
        // their own item and skip drawing when the row has since been rebound.
        holder.itemView.setTag(R.id.iv_product, this);
        holder.tvShopName.setText(product.getString("member_name"));
        String name = JsonUtils.getString(product, "name", "");
        String spec = JsonUtils.getString(product, "spec", "");
        if(spec != null && spec.length() > 0) {
            name += " " + spec;
        }
        String madeplace = JsonUtils.getString(product, "madeplace", "");
        if(madeplace != null && madeplace.length() > 0) {
            name += " " + madeplace;
        }

        // Title parts are joined by single spaces and empty parts are skipped, as in
        // ProductDetailItem.
        holder.tvProduct.setText(name);
        String detail = JsonUtils.getString(product, "detail", "");
        holder.tvDetail.setText(detail);
        float price = product.getFloat("price");
        String unit_name = JsonUtils.getString(product, "unit_name", "吨");
        // For example, price 12.5 with no unit_name gives "12.50元/吨".
        holder.tvPrice.setText(String.format("%.2f元/%s", price, unit_name));

        Context context = holder.itemView.getContext();
        final MyApplication app = (MyApplication) context.getApplicationContext();
        // 头像图
        int portrait_file_id = product.getIntValue("portrait_file_id");
        if(portrait_file_id > 0) {
            // 判断该头像图是否已经下载
            String cacheKey;
            int pw = DisplayUtils.dpToPx(app, 24);
            int ph = DisplayUtils.dpToPx(app, 24);
            Bitmap portraitImage;
            // 首先尝试从系统图像缓存中读取
            cacheKey = String.format("%d_%d_%d", portrait_file_id, pw, ph);
            portraitImage = BitmapCache.getBitmap(String.valueOf(portrait_file_id), pw, ph);
            if (portraitImage != null) {
                holder.ivPortrait.setImageBitmap(portraitImage);
            } else {
                SharedPreferences spDownloaded = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // Each file id gets its own cache directory, and the file inside is named by size.
                // The directory is created up front so the download has somewhere to write.
                String basePath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", portrait_file_id);
                File fp = new File(basePath);
                if (!fp.exists()) fp.mkdirs();
                String path = String.format("%s/%d_%d", basePath, pw, ph);
                boolean isDownloaded = spDownloaded.getBoolean(cacheKey, false);
                // 然后尝试从本地文件中读取
                if (isDownloaded) {
                    // A file flagged as downloaded that fails to decode leaves portraitImage null,
                    // so the network branch below still runs.
                    portraitImage = BitmapUtils.decodeFile(path);
                    if (portraitImage != null) {
                        holder.ivPortrait.setImageBitmap(portraitImage);
                        BitmapCache.putBitmap(String.valueOf(portrait_file_id), pw, ph, portraitImage);
                    }
                }
                // 最后发起网络请求读取
                if (portraitImage == null) {
                    // The flag is cleared before downloading and set again only after the new file
                    // decodes. An interrupted download therefore is never read back as a finished
                    // file.
                    spDownloaded.edit().putBoolean(cacheKey, false).commit();
                    DeviceToken deviceToken = DeviceToken.load();
                    String token = (deviceToken == null) ? "" : deviceToken.deviceToken;
                    BaseMedia media = new BaseMedia();
                    // Locale.US keeps the numbers in the URL in ASCII digits whatever the device
                    // locale; subtitle carries the URL and title the target file path.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),
                            portrait_file_id,
                            pw,
                            ph,
                            token);
                    // 此处为下载后存放的路径
                    media.title = path;
                    // Weak references keep a pending download from holding the item or a recycled
                    // holder in memory.
                    final WeakReference<RelatedProductItem> weakItem = new WeakReference<>(RelatedProductItem.this);
                    final WeakReference<ViewHolder> weakHolder = new WeakReference<>(holder);
                    new FileDownloadTask() {
                        protected void onDownloaded(final BaseMedia file) {
                        // Draws only when the result exists, its type is 2, both references are
                        // still alive, and the row still shows this item.
                        if (file != null && weakItem.get() != null && weakHolder.get() != null && file.type == 2
                                && weakHolder.get().itemView.getTag(R.id.iv_product) == weakItem.get()) {
                            Bitmap b = BitmapUtils.decodeFile(file.title);
                            if (b != null) {
                                app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(cacheKey, true).commit();
                                weakHolder.get().ivPortrait.setImageBitmap(b);
                                // 将此文件写入系统管理的缓存中
                                BitmapCache.putBitmap(String.valueOf(portrait_file_id), pw, ph, b);
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(BaseMedia o) {
                        // onPostExecute runs on the main thread, which lets onDownloaded update
                        // the image view directly.
                        this.onDownloaded(o);
                    }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }
            }
        } else {
            // Products without a portrait id show the bundled default portrait on a white
            // background.
            Bitmap pic = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(pic);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 获取商品的封面图ID
        JSONArray medias = product.getJSONArray("medias");
        // The first entry of medias is taken as the cover; a missing or empty array leaves the id
        // at 0 and the cover is cleared.
        int file_id = 0;
        if(medias != null && medias.size() > 0) {
            file_id = medias.getJSONObject(0).getIntValue("file_id");
        }
        if(file_id > 0) {
            final int fileId = file_id;
            // 判断该图片是否已经下载
            int w = DisplayUtils.dpToPx(app, 100);
            int h = DisplayUtils.dpToPx(app, 75);
            String cacheKey = String.format("%d_%d_%d", file_id, w, h);
            String basePath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", file_id);
            File fp = new File(basePath);
            if(!fp.exists()) fp.mkdirs();
            String path = String.format("%s/%d_%d", basePath, w, h);
            Bitmap b = null;
            SharedPreferences spDownloaded = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
            boolean isDownloaded = spDownloaded.getBoolean(cacheKey, false);
            // 首先，试图由本地文件读取
            if(isDownloaded) {
                b = BitmapUtils.decodeFile(path);
                if(b != null) {
                    holder.ivProduct.setImageBitmap(b);
                    BitmapCache.putBitmap(String.valueOf(file_id), w, h, b);
                }
            }

            // 如果上面的尝试未能成功，则再从网络申请读取
            if(b == null) {
                // Cleared before the request for the same reason as the portrait flag: only a file
                // that decoded is marked as downloaded.
                spDownloaded.edit().putBoolean(cacheKey, false).commit();
                DeviceToken deviceToken = DeviceToken.load();
                String token = (deviceToken == null ) ? "" : deviceToken.deviceToken;

                BaseMedia media = new BaseMedia();
                media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                        app.getApiBaseUrl(),
                        file_id,
                        w,
                        h,
                        token);
                // 此处为下载后存放的路径
                media.title = path;
                final WeakReference<RelatedProductItem> weakItem = new WeakReference<>(this);
                final WeakReference<ViewHolder> weakHolder = new WeakReference<>(holder);
                new FileDownloadTask() {
                    protected void onDownloaded(final BaseMedia file) {
                        if(file != null && weakItem.get() != null && weakHolder.get() != null && file.type == 2
                                && weakHolder.get().itemView.getTag(R.id.iv_product) == weakItem.get()) {
                            Bitmap b = BitmapUtils.decodeFile(file.title);
                            if(b != null) {
                                app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(cacheKey, true).commit();
                                weakHolder.get().ivProduct.setImageBitmap(b);
                                // 将此文件写入系统管理的缓存中
                                BitmapCache.putBitmap(String.valueOf(fileId), w, h, b);
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(BaseMedia o) {
                        this.onDownloaded(o);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
            }
        } else {
            // Clears the cover so a recycled row does not keep the previous product's image.
            holder.ivProduct.setImageBitmap(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public boolean isSwipeable(final int position) {
        // 是否为最后一项
        return (position == this.adapter.getItemCount() - 1);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;

        @BindView(R.id.iv_product)
        public ImageView ivProduct;

        @BindView(R.id.tv_shop_name)
        public TextView tvShopName;

        @BindView(R.id.tv_shop_type)
        public TextView tvShopType;

        @BindView(R.id.tv_product)
        public TextView tvProduct;

        @BindView(R.id.tv_detail)
        public TextView tvDetail;

        @BindView(R.id.tv_price)
        public TextView tvPrice;

        @BindView(R.id.tv_count)
        public TextView tvCount;

        public ViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        /**
         * Looks up the clicked item by its adapter position and finds the navigation fragment in
         * the hosting activity. It then pushes a detail fragment onto that fragment's current
         * manager. The view's context must be an Activity for the cast to succeed.
         */
        @Override
        public void onClick(View v) {
            RelatedProductItem item = (RelatedProductItem) adapter.getItem(getFlexibleAdapterPosition());
            NavigationFragment fragment = (NavigationFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = fragment.getCurrentManager();
            ProductDetailFragment2 pdf = null;
            int id = item.product.getIntValue("id");
            // The tag is the detail class name followed by the product id, so reopening the same
            // product reuses its existing fragment instead of building a new one.
            String tag = ProductDetailFragment2.class.getName() + id;
            pdf = (ProductDetailFragment2) manager.findFragmentByTag(tag);
            if(pdf == null) {
                pdf = new ProductDetailFragment2();
                Bundle arguments = new Bundle();
                // A new detail fragment gets the whole product JSON under the key "product".
                arguments.putSerializable("product", item.product);
                pdf.setArguments(arguments);
            }
            fragment.pushFragment(pdf, tag, true);
        }
    }
}
