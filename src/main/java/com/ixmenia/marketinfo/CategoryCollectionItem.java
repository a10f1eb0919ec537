/*
 * Renders one category label in a flexible list, with its text and a picture loaded by file id,
 * and opens a filtered market-info list when tapped. bindViewHolder looks for the picture first in
 * the in-memory BitmapCache, then in a file on disk that is trusted only while the "downloaded"
 * preferences flag for it is true, and otherwise downloads it in the background. The flag image is
 * tagged with the item bound to it, so a finished download only paints a row that still shows the
 * same item.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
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

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class CategoryCollectionItem extends FlexibleItem<CategoryCollectionItem.ViewHolder> {
    /**
     * Category JSON read for "text" and "pic_file_id"; when null the row is blanked. It is also
     * passed whole to the list fragment on click.
     */
    private JSONObject itemData;

    public CategoryCollectionItem(JSONObject data){
        this.itemData = data;
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_label;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // Each label takes one grid column.
        return 1;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final ViewHolder holder, int position, List payload) {
        // The tag records which item currently owns this recycled row; the download callback
        // compares against it.
        holder.ivFlag.setTag(this);
        if(itemData == null) {
            holder.tvTitle.setText("");
            holder.ivFlag.setImageBitmap(null);
        } else {
            final MyApplication app = (MyApplication) holder.itemView.getContext().getApplicationContext();

            holder.tvTitle.setText(itemData.getString("text"));

            // Width and height are both 0, so one size is kept per file; e.g. picFileId 42 gives
            // the cache key "42_0_0".
            final int reqWidth = 0, reqHeight = 0;
            final int picFileId = itemData.getIntValue("pic_file_id");
            // Ids of 0 or below mean no picture, and the image is cleared in the else branch.
            if(picFileId > 0) {
                final String cacheKey = String.format("%d_%d_%d", picFileId, reqWidth, reqHeight);
                Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(picFileId), reqWidth, reqHeight);
                if(bitmap != null) {
                    holder.ivFlag.setImageBitmap(bitmap);
                } else {
                    final SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                    final String basePath = FileUtils.createCacheDir("/Images/", app);
                    // Each file id gets its own directory under the image cache directory; the
                    // picture itself is the file "0_0" inside it, e.g. ".../42/0_0".
                    String imagePath = basePath + String.format("%d", picFileId);
                    File f = new File(imagePath);
                    if(!f.exists()) {
                        f.mkdirs();
                    }
                    imagePath = String.format("%s/%d_%d", imagePath, reqWidth, reqHeight);
                    // Only trust the cached file once a download has completed
                    if(sp.getBoolean(cacheKey, false)) {
                        // A flagged file that fails to decode leaves bitmap null, which falls
                        // through to a fresh download below.
                        bitmap = BitmapUtils.decodeFile(imagePath);
                        if (bitmap != null) {
                            holder.ivFlag.setImageBitmap(bitmap);
                            BitmapCache.putBitmap(String.valueOf(picFileId), reqWidth, reqHeight, bitmap);
                        }
                    }

                    if(bitmap == null) {
                        // Clearing the flag first means a file half-written by this download is
                        // not trusted if the download never completes.
                        sp.edit().putBoolean(cacheKey, false).commit();

                        DeviceToken token = DeviceToken.load();
                        String sToken = token == null ? "" : token.deviceToken;
                        BaseMedia media = new BaseMedia();
                        // The download URL goes in subtitle and the destination path in title;
                        // Locale.US keeps the id in ASCII digits.
                        media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetOriginalImage?f=%d&device_type=1&device_token=%s",
                                app.getApiBaseUrl(), picFileId, sToken);
                        media.title = imagePath;

                        // Cleared so a recycled row does not show another item's picture while
                        // this one downloads.
                        holder.ivFlag.setImageBitmap(null);

                        // Weak references let the item and holder be collected while the download
                        // runs; both are rechecked when it ends.
                        final WeakReference<CategoryCollectionItem> itemRef = new WeakReference<>(this);
                        final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                        FileDownloadTask task = new FileDownloadTask() {
                            @Override
                            protected void onPostExecute(final BaseMedia o) {
                                if (o != null) {
                                    if (itemRef.get() != null && holderRef.get() != null
                                            && holderRef.get().ivFlag.getTag() == itemRef.get()) {
                                        // Only a result of type 2 is decoded; on success the flag
                                        // is set, the image shown and the bitmap cached in memory,
                                        // so the next bind hits the cache.
                                        if (o.type == 2) {
                                            Bitmap bitmap = BitmapUtils.decodeFile(o.title);
                                            if (bitmap != null) {
                                                app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(cacheKey, true).commit();
                                                holderRef.get().ivFlag.setImageBitmap(bitmap);
                                                BitmapCache.putBitmap(String.valueOf(picFileId), reqWidth, reqHeight, bitmap);
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        // The thread-pool executor lets several rows download at once instead of
                        // queuing one after another.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                    }
                }
            } else {
                holder.ivFlag.setImageBitmap(null);
            }
        }
    }

    public static class ViewHolder extends FlexibleViewHolder{
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.iv_flag)
        public ImageView ivFlag;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view) {
            // Looks up the clicked item by adapter position and pushes a new
            // MarketInfoListFragment with an empty keyword and that item's category JSON as its
            // filter.
            int position = getFlexibleAdapterPosition();
            CategoryCollectionItem item = (CategoryCollectionItem)adapter.getItem(position);

            NavigationFragment f = (NavigationFragment)((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.navigation_fragment);

            String tag = MarketInfoListFragment.class.getName();
            MarketInfoListFragment frag = new MarketInfoListFragment();
            Bundle b = new Bundle();
            b.putString("keyword", "");
            b.putSerializable("category", item.itemData);
            frag.setArguments(b);
            f.pushFragment(frag, tag);
        }
    }
}
