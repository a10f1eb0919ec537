/*
 * Shows a video as a screenshot thumbnail sized to the screen width, and opens a player when it is
 * tapped. On bind the thumbnail comes from a weakly held bitmap, then from the bitmap cache, then
 * is decoded from a file on disk. If a shared-preferences flag says no decodable file is stored
 * yet, the file is first downloaded from the API and then decoded. Each decode stores that flag,
 * keeps the bitmap weakly and notifies the adapter, so bind runs again and shows it. A tap starts
 * either a URL player or a separate player activity, depending on the item's video type.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.JSVideoPlayerActivity;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media.player.PlayerIntents;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class MarketInfoDetailVideoItem extends FlexibleItem<MarketInfoDetailVideoItem.ViewHolder> {

    /**
     * Video data; file_id, video_type and url are read from it.
     */
    private JSONObject itemData;
    /**
     * Thumbnail size in pixels, computed on the first bind and then used in cache keys and file
     * names.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Adapter and position from the first bind, used to refresh the row once a screenshot has been
     * decoded.
     */
    private int position;
    private FlexibleAdapter adapter = null;
    /**
     * Weak, so the bitmap can still be collected; bind checks it for null and for recycling before
     * use.
     */
    private WeakReference<Bitmap> screenshotRef = null;
    /**
     * Weak handle on the last decode, used only to avoid starting a second one.
     */
    private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;

    private void loadScreenshot(String fileName, String imageKey, MyApplication app)
    {
        // A new decode starts only if none was started, the last one has been collected, or it has
        // finished; a call while one is running does nothing.
        if(loadTask == null ||
            loadTask.get() == null || loadTask.get().getStatus() == AsyncTask.Status.FINISHED) {
            AsyncTask<String, Double, Bitmap> task = new AsyncTask<String, Double, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    String fileName = params[0];
                    // Decodes the file sampled down to the thumbnail size and caches it under the
                    // file name and size that bind looks up.
                    Bitmap bitmap = BitmapUtils.decodeSampledFile(fileName, thumbWidth, thumbHeight);
                    if (bitmap != null) {
                        BitmapCache.putBitmap(fileName, thumbWidth, thumbHeight, bitmap);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread; a false flag makes the next bind download the file
                    // again instead of decoding it.
                    SharedPreferences shared = app.getSharedPreferences("downloaded", 0);
                    if (bitmap != null) {
                        shared.edit().putBoolean(imageKey, true).commit();
                        screenshotRef = new WeakReference<Bitmap>(bitmap);
                    } else {
                        shared.edit().putBoolean(imageKey, false).commit();
                    }
                    // Triggers another bind, which now finds the weakly held or cached bitmap.
                    adapter.notifyItemChanged(position);
                }
            };
            loadTask = new WeakReference<AsyncTask<String, Double, Bitmap>>(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fileName, imageKey});
        }
    }

    public MarketInfoDetailVideoItem(JSONObject data) {
        super();
        this.itemData = data;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_detail_video_item;
    }

    /**
     * Three quarters of the usable width plus 8 dp: at 1032 px usable and 3 px per dp this is 774
     * + 24 = 798 px.
     */
    public int getItemHeight(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)((displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 16.0f)) * 0.75f + 0.5f) +
               DisplayUtils.dpToPx(context, 8.0f);
    }

    @Override
    public MarketInfoDetailVideoItem.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoDetailVideoItem.ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MarketInfoDetailVideoItem.ViewHolder holder, int position, List payloads) {

        // Only the first bind sets these, so later binds at another position keep the first ones.
        if(this.adapter == null) {
            this.adapter = adapter;
            this.position = position;
        }
        Context context = holder.itemView.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Computed once; with 1032 px usable width the size is 1032 by (int)(774.0 + 0.5) = 774.
        if(thumbWidth <= 0 || thumbHeight <= 0)
        {
            thumbWidth = displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 16.0f);
            thumbHeight = (int)((displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 16.0f)) * 0.75f + 0.5f);
        }

        final MyApplication app = (MyApplication)context.getApplicationContext();
        int fileId = this.itemData.getIntValue("file_id");
        if(fileId > 0) {
            // Example: file id 42 at 1032 by 774 gives the key 42_1032_774 and the file 1032_774
            // in the Videos/42 cache directory.
            final String imageKey = String.format("%d_%d_%d", fileId, thumbWidth, thumbHeight);

            // One directory per file id, created before any download writes into it.
            String cacheFileName = FileUtils.createCacheDir("/Videos/", app) +
                    String.format("%d", fileId);
            File directory = new File(cacheFileName);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            final String fileName = String.format("%s/%d_%d", cacheFileName, thumbWidth, thumbHeight);

            SharedPreferences shared = app.getSharedPreferences("downloaded", 0);
            // The flag is set to true only after a decode succeeds, so true means a decodable file
            // is stored for this size.
            if (shared.getBoolean(imageKey, false)) {
                if(screenshotRef != null && screenshotRef.get() != null && !screenshotRef.get().isRecycled())
                {
                    holder.ivScreenShot.setImageBitmap(screenshotRef.get());
                }
                else {
                    Bitmap bitmap = BitmapCache.getBitmap(fileName, thumbWidth, thumbHeight);
                    if (bitmap != null) {
                        holder.ivScreenShot.setImageBitmap(bitmap);
                    } else {
                        // Cleared first so a reused holder does not show another row's image while
                        // the decode runs.
                        holder.ivScreenShot.setImageBitmap(null);
                        loadScreenshot(fileName, imageKey, app);
                    }
                }
            } else {
                holder.ivScreenShot.setImageBitmap(null);
                DeviceToken deviceToken = DeviceToken.load();
                String token = deviceToken == null ? "" : deviceToken.deviceToken;
                BaseMedia media = new BaseMedia();
                // The request carries the file id, thumbnail size and device token, with an empty
                // token when none is stored; title holds the target file path.
                media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                        app.getApiBaseUrl(), fileId, thumbWidth, thumbHeight, token);
                media.title = fileName;
                // Weak references let the item and holder be collected during the download, in
                // which case the callback does nothing.
                final WeakReference<MarketInfoDetailVideoItem> itemRef = new WeakReference<MarketInfoDetailVideoItem>(this);
                final WeakReference<MarketInfoDetailVideoItem.ViewHolder> holderRef = new WeakReference<MarketInfoDetailVideoItem.ViewHolder>(holder);
                FileDownloadTask task = new FileDownloadTask()
                {
                    @Override
                    protected void onPostExecute(BaseMedia b) {
                        // type 2: the screenshot file has been downloaded
                        if ((b != null) &&
                            (itemRef.get() != null) &&
                            (holderRef.get() != null) &&
                            (b.type == 2)) {
                            // Decodes the file the finished download names in its title, which
                            // stores the flag and refreshes the row.
                            loadScreenshot(b.title, imageKey, app);
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
            }
        } else {
            // Items without a positive file id show no screenshot.
            holder.ivScreenShot.setImageBitmap(null);
        }
    }

    public static class ViewHolder extends FlexibleViewHolder{

        @BindView(R.id.iv_video_screenshot)
        public ImageView ivScreenShot;

        public ViewHolder(final MarketInfoDetailVideoItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // The row height matches getItemHeight, leaving room for the thumbnail plus 8 dp.
            itemView.getLayoutParams().height = item.getItemHeight(itemView.getContext());
        }

        @Override
        public void onClick(View v) {
            // The item is read from the holder's adapter at its current position; nothing happens
            // if none is returned.
            MarketInfoDetailVideoItem item = (MarketInfoDetailVideoItem)adapter.getItem(getAdapterPosition());
            if(item != null) {
                // The view's context must be an Activity for this cast and for starting the
                // player.
                Activity activity = (Activity) v.getContext();
                MyApplication app = (MyApplication) v.getContext().getApplicationContext();
                int videoType = item.itemData.getIntValue("video_type");
                // Type 1 plays the API base URL joined with the item's url; any other type passes
                // url as the video id to the separate player activity.
                if(videoType == 1) {
                    Intent intent = PlayerIntents.buildIntentWithMedia(activity,
                            false,
                            null,
                            null,
                            null,
                            Uri.parse(app.getApiBaseUrl() + item.itemData.getString("url")),
                            null,
                            null);
                    activity.startActivity(intent);
                } else {
                    String vid = item.itemData.getString("url");
                    Intent intent = new Intent(activity, JSVideoPlayerActivity.class);
                    intent.putExtra("video_id", vid);
                    activity.startActivity(intent);
                }
            }
        }
    }
}
