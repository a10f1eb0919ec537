/*
 * Shows one rating as a list row with the member's name, the rating text and a 24dp portrait. The
 * row height is computed from the text when the holder is created and again on each bind. The
 * portrait is looked up first in the memory bitmap cache, then in a file on disk marked in the
 * "downloaded" preferences, then downloaded from the server. The image view's tag records the item
 * bound to the row, so a late download updates only a row that still shows the same item.
 */
package com.ixmenia.saleproduct.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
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
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SaleProductRateItem extends FlexibleItem<SaleProductRateItem.ViewHolder>
{
    /**
     * The rating JSON this row displays; every bind reads member_name, content and
     * portrait_file_id from it.
     */
    public JSONObject rateData;

    public static class ViewHolder extends FlexibleViewHolder
    {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.tv_name)
        public TextView tvName;
        @BindView(R.id.tv_content)
        public TextView tvContent;

        public ViewHolder(SaleProductRateItem rateItem, View itemView, FlexibleAdapter adapter)
        {
            super(itemView, adapter);
            ButterKnife.bind(this, itemView);

            // The row height is set when the holder is created, from the item that creates it,
            // and again on each bind, from the item bound.
            int height = rateItem.getItemHeight(this.itemView.getContext());
            this.itemView.getLayoutParams().height = height;
        }
    }

    public int getItemHeight(Context context)
    {
        // Height is 48dp plus the height of "content" measured at 12sp in the screen width less
        // 16dp; at 3x density on a 1080px screen that is 144px plus the text height measured in
        // 1032px.
        int itemHeight = DisplayUtils.dpToPx(context, 48);
        String desc = JsonUtils.getString(rateData, "content", "");
        int measureWidth = context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(context, 16);
        int textHeight = DisplayUtils.measureTextHeight(desc, DisplayUtils.spToPx(context, 12), measureWidth, 0);
        return itemHeight + textHeight;
    }

    public SaleProductRateItem(JSONObject rateData)
    {
        super();
        this.rateData = rateData;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.saleproduct_rate_item;
    }

    /**
     * Matches only type 1.
     */
    public boolean matchesType(int type) {
        return type == 1;
    }

    @Override
    public ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
        return new ViewHolder(this, itemView, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
    {
        String name = rateData.getString("member_name");
        holder.tvName.setText(name);

        String content = JsonUtils.getString(rateData, "content", "");
        holder.tvContent.setText(content);
        holder.itemView.getLayoutParams().height = getItemHeight(holder.itemView.getContext());

        final MyApplication app = (MyApplication) holder.itemView.getContext().getApplicationContext();
        final int fileId = rateData.getIntValue("portrait_file_id");
        // Tagging the view with this item lets a download callback check that the row was not
        // rebound to another item.
        holder.ivPortrait.setTag(this);
        String resKey;
        Bitmap bitmap;
        File save;
        String localHost;
        String localPath;
        int width;
        int height;
        BaseMedia downloadMedia;
        if (fileId > 0) {
            // Both sides are 24dp. resKey keys the preferences flag, e.g. file 57 at 72px gives
            // "57_72_72"; the memory cache is keyed by the file id and the size instead.
            height = width = DisplayUtils.dpToPx(app, 24);
            resKey = String.format("%d_%d_%d", fileId, width, height);
            bitmap = BitmapCache.getBitmap(String.valueOf(fileId), width, height);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            } else {
                SharedPreferences sharedPref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                // Each file id gets its own cache directory, and the image is stored inside it as
                // "<width>_<height>".
                localHost = FileUtils.createCacheDir("/Images/", app) + String.format("%d", fileId);
                save = new File(localHost);
                if (!save.exists())
                    save.mkdirs();

                localPath = String.format("%s/%d_%d", localHost, width, height);
                // The preferences flag counts only if the file decodes; a failed decode falls
                // through to a new download.
                boolean downloaded = sharedPref.getBoolean(resKey, false);
                if (downloaded) {
                    bitmap = BitmapUtils.decodeFile(localPath);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bitmap);
                    }
                }

                if (bitmap == null) {
                    // The flag is reset before downloading so an interrupted download is not taken
                    // as a finished file later.
                    sharedPref.edit().putBoolean(resKey, false).commit();

                    DeviceToken deviceToken = DeviceToken.load();
                    String token = deviceToken == null? "" : deviceToken.deviceToken;

                    downloadMedia = new BaseMedia();
                    // The URL goes in subtitle and the local path in title; the callback decodes
                    // the file named by media.title.
                    String url = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), fileId, width, height, token);
                    downloadMedia.subtitle = url;
                    downloadMedia.title = localPath;

                    final int w = width;
                    final int h = height;
                    // Weak references let the item and holder be collected while the download
                    // runs; if either is gone, the result is dropped.
                    final WeakReference<SaleProductRateItem> itemReference = new WeakReference<>(this);
                    final WeakReference<SaleProductRateItem.ViewHolder> holderReference = new WeakReference<>(holder);
                    FileDownloadTask downloadTask = new FileDownloadTask() {
                        @Override
                        protected void onPostExecute(BaseMedia media)
                        {
                            if (media != null) {
                                if (itemReference.get() != null && holderReference.get() != null) {
                                    // Only a result with type 2 is decoded; the flag is set to
                                    // true only after the decode succeeds.
                                    if (media.type == 2) {
                                        Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                        if (bitmap != null) {
                                            SharedPreferences sharedPref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                            sharedPref.edit().putBoolean(resKey, true).commit();

                                            // When the row now shows another item the bitmap is
                                            // only cached and not displayed.
                                            if (holderReference.get().ivPortrait.getTag() == itemReference.get())
                                                holderReference.get().ivPortrait.setImageBitmap(bitmap);
                                            BitmapCache.putBitmap(String.valueOf(fileId), w, h, bitmap);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    downloadTask.executeOnExecutor(FileDownloadTask.THREAD_POOL_EXECUTOR, downloadMedia);
                }
            }
        } else {
            // A portrait_file_id of 0 or less shows the default portrait on a white background.
            bitmap = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bitmap);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }
    }
}
