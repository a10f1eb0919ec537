/*
 * Shows one new product as a square tile with its price inside a shop row's grid. bindViewHolder
 * picks the product's image file from its medias list. It loads the image from disk when the
 * "downloaded" preferences flag says a complete file exists; otherwise it downloads the image on a
 * background task and shows it only if the holder still shows this product. The holder sizes
 * itself from the item's column width once, at creation. Tapping a tile opens the product detail
 * screen, reusing a fragment already kept under that product's tag.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ixmenia.saleproduct.ProductDetailFragment2;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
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

public class ShopNewProductItem extends FlexibleItem<ShopNewProductItem.ViewHolder>{
    /**
     * The product's JSON, read for the price, unit, medias and id, and passed whole to the detail
     * screen.
     */
    private JSONObject data;
    /**
     * Side in px of the square image, shared by every tile from one getNewProductItems call. It is
     * also the width and height requested from the server.
     */
    private int columnWidth;

    public ShopNewProductItem(JSONObject data, int columnWidth) {
        this.data = data;
        this.columnWidth = columnWidth;
    }

    @Override
    public int getLayoutId() {
        return R.layout.shop_new_product_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // A missing price reads as 0, and a missing unit_name is printed as "null".
        int price = data.getIntValue("price");
        String unit = data.getString("unit_name");
        holder.tvPrice.setText(String.format("¥%d元/%s", price, unit));

        // Set before any load so that a download callback can check whether this holder still
        // shows this item.
        holder.boundItem = this;
        int picId = 0;
        JSONArray medias = data.getJSONArray("medias");
        if(medias != null && medias.size() > 0){
            // the last image media (type 1) is shown
            JSONObject selectedMedia = null;
            for(int i=0; i<medias.size(); i++){
                JSONObject media = medias.getJSONObject(i);
                int type = media.getIntValue("type");
                if(type == 1){
                    selectedMedia = media;
                }
            }
            // If no media has type 1, picId stays 0 and the image is cleared below.
            if(selectedMedia != null){
                picId = selectedMedia.getIntValue("file_id");
            }
            Bitmap bitmap = null;
            final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
            if(picId > 0){
                holder.itemView.getResources().getDisplayMetrics();
                final int w = columnWidth;
                final int h = columnWidth;
                // File 12 at 293 px gives the flag key "12_293_293" and the path folder "12" plus
                // "/293_293".
                final String cacheKey = String.format("%d_%d_%d", picId, w, h);
                final String dir = FileUtils.createCacheDir("/Images/", app) + String.format("%d", picId);
                final File dirFile = new File(dir);
                if(!dirFile.exists()){
                    dirFile.mkdirs();
                }
                final String filePath = String.format("%s/%d_%d", dir, w, h);
                final SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // The flag only says a complete file was written. A file that fails to decode
                // falls through to a fresh download.
                boolean downloaded = sp.getBoolean(cacheKey, false);
                if(downloaded){
                    bitmap = BitmapUtils.decodeFile(filePath);
                    if(bitmap != null){
                        holder.ivProduct.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(picId), w, h, bitmap);
                    }
                }
                if(bitmap == null){
                    // The flag stays false until a download in the callback decodes successfully,
                    // so a partly written file is not reused.
                    sp.edit().putBoolean(cacheKey, false).commit();//重置下载
                    DeviceToken token = DeviceToken.load();
                    String deviceToken = (token == null) ? "" : token.deviceToken;
                    BaseMedia media = new BaseMedia();
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), picId, w, h, deviceToken);
                    media.title = filePath;
                    final WeakReference<ShopNewProductItem> weakItem = new WeakReference<ShopNewProductItem>(this);
                    final WeakReference<ViewHolder> weakHolder = new WeakReference<ViewHolder>(holder);
                    // A final copy of picId, since picId is reassigned and so cannot be captured
                    // by the callback.
                    final int fpicId = picId;
                    FileDownloadTask task = new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            // If the item or holder has been collected, the result is dropped.
                            if(media != null && weakItem.get() != null && weakHolder.get() != null){
                                // 2 marks a finished download
                                if(media.type == 2){
                                    Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                    if(bitmap != null){
                                        SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                        sp.edit().putBoolean(cacheKey, true).commit();//设置已下载
                                        // A holder since bound to another product keeps its image.
                                        if(weakHolder.get().boundItem == weakItem.get())
                                            weakHolder.get().ivProduct.setImageBitmap(bitmap);

                                        BitmapCache.putBitmap(String.valueOf(fpicId), columnWidth, columnWidth, bitmap);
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

                    // The thread pool lets the three tiles download at the same time.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
                }
            }else {
                // Clearing the image keeps a recycled holder from showing the previous product's
                // picture.
                holder.ivProduct.setImageBitmap(null);
            }
        }else {
            holder.ivProduct.setImageBitmap(null);
        }
    }

    /**
     * Holds the tile's image and price views plus the item last bound, which download callbacks
     * compare against.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_product)
        public ImageView ivProduct;
        @BindView(R.id.tv_price)
        public TextView tvPrice;
        // the item this holder is currently bound to
        ShopNewProductItem boundItem;

        public ViewHolder(ShopNewProductItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            itemView.getResources().getDisplayMetrics();
            // Square image with a tile 22 dp taller. These sizes are set only here, so they rely
            // on every item in the grid sharing one column width.
            ivProduct.getLayoutParams().height = item.columnWidth;
            itemView.getLayoutParams().height = item.columnWidth + DisplayUtils.dpToPx(itemView.getContext(), 22);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // adapter is the grid adapter this holder was created with, so the position indexes
            // the shop's new products.
            ShopNewProductItem item = (ShopNewProductItem)adapter.getItem(position);
            Activity activity = (Activity)view.getContext();
            MyApplication app = (MyApplication)activity.getApplicationContext();
            NavigationFragment fragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = fragment.getCurrentManager();

            int productId = item.data.getIntValue("id");
            // One tag per product id. A fragment already held under it is reused with its original
            // arguments; otherwise a new one receives the product JSON.
            final String fragmentTag = ProductDetailFragment2.class.getName() + productId;
            ProductDetailFragment2 productDetailFragment = (ProductDetailFragment2)manager.findFragmentByTag(fragmentTag);
            if(productDetailFragment == null){
                productDetailFragment = new ProductDetailFragment2();
                Bundle bundle = new Bundle();
                bundle.putSerializable("product", item.data);
                productDetailFragment.setArguments(bundle);
            }
            fragment.pushFragment(productDetailFragment, fragmentTag);
        }
    }
}
