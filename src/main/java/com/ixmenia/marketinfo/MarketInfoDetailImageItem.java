/*
 * Shows one server-hosted image, identified by "file_id" and sized to the screen width at a 4:3
 * ratio. Binding checks a per-size flag in the "downloaded" preferences. When the flag is set, the
 * bitmap comes from the item's weak reference, then BitmapCache, then a background decode; when it
 * is not set, a download task fetches the file into a per-file cache folder and then starts the
 * decode. The decode writes the flag and asks the adapter to rebind the row, so the next bind
 * finds the bitmap. Tapping opens a photo gallery fed by the owning fragment.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.photogallery.PhotoGalleryActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * 行情详情的Adapter条目，用于图片
 */
public class MarketInfoDetailImageItem extends FlexibleItem<MarketInfoDetailImageItem.ViewHolder> {
    /**
     * Source JSON; only "file_id" is read in this class.
     */
    public JSONObject itemData;
    /**
     * Pixel size of the requested and decoded image. It is fixed on the first bind and forms part
     * of both the cache key and the file name.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Adapter and position from the first bind; the decode callback uses them to refresh this row.
     */
    private FlexibleAdapter adapter = null;
    private int position;

    /**
     * Held weakly so the bitmap can be reclaimed; binding then falls back to BitmapCache or
     * decodes again.
     */
    private WeakReference<Bitmap> cachedBitmap = null;
    /**
     * The last decode started, checked so that another decode does not start while this one runs.
     */
    private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;
    /**
     * Held weakly; onClick does nothing once the fragment has been reclaimed.
     */
    private WeakReference<MarketInfoDetailFragment> galleryRef = null;

    public MarketInfoDetailImageItem(JSONObject json, MarketInfoDetailFragment gallery) {
        itemData = json;
        galleryRef = new WeakReference<>(gallery);
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_detail_image_item;
    }

    /**
     * Example: 1080px wide at density 3 gives width 1032 and height 0.75 × 1032 + 0.5, truncated
     * to 774, plus 24, so 798. Adding 0.5 before the cast rounds to the nearest pixel. The result
     * matches the size computed in bindViewHolder.
     */
    public int getItemHeight(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int iw = dm.widthPixels - DisplayUtils.dpToPx(context, 16); //2边各8dp的间隔
        int ih = (int)(0.75f * iw + 0.5f);

        return ih + DisplayUtils.dpToPx(context, 8);  // 8:顶、底边各4dp的间隔
    }

    @Override
    public MarketInfoDetailImageItem.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoDetailImageItem.ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MarketInfoDetailImageItem.ViewHolder holder, int position, List payloads) {

        // Only the first bind is recorded; later binds at another position leave these values
        // unchanged, so the decode callback refreshes the stored position.
        if(this.adapter==null){
            this.adapter = adapter;
            this.position = position;
        }

        final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();

        Context context = holder.itemView.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Same width and height as getItemHeight without the 8dp. They are computed once, so the
        // cache key stays stable while the item lives.
        if(this.imageWidth<=0 || this.imageHeight<=0) {
            this.imageWidth = dm.widthPixels - DisplayUtils.dpToPx(context, 16); //2边各8dp的间隔
            this.imageHeight = (int)(0.75f * (dm.widthPixels - DisplayUtils.dpToPx(context, 16)) + 0.5f);
        }

        //按文件ID分文件夹存储，文件名为尺寸
        int fId = itemData.getIntValue("file_id");
        if(fId>0){
            // Key and path encode file id and size; for example, id 7 at 1032×774 gives key
            // 7_1032_774 and file .../Images/7/1032_774, so each size is cached separately.
            final String key = String.format("%d_%d_%d", fId, this.imageWidth, this.imageHeight);
            String parentPath = FileUtils.createCacheDir( "/Images/", app)+String.format("%d", fId);
            File file = new File(parentPath);
            if(!file.exists()){
                file.mkdirs();
            }
            final String fPath = String.format("%s/%d_%d", parentPath, this.imageWidth,this.imageHeight);
            SharedPreferences cachePreferences = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
            // The preference flag, not whether the file exists, decides whether to download.
            if(cachePreferences.getBoolean(key, false)){
                // A reclaimed or recycled bitmap falls through to the shared cache, and then to
                // decoding the file from disk.
                if(this.cachedBitmap == null || this.cachedBitmap.get() == null || this.cachedBitmap.get().isRecycled()){
                    Bitmap img = BitmapCache.getBitmap(fPath, this.imageWidth, this.imageHeight);
                    if(img!=null)
                        holder.ivItem.setImageBitmap(img);
                    else{
                        // Cleared first so a reused holder does not keep showing another row's
                        // image while this one decodes.
                        holder.ivItem.setImageBitmap(null);
                        loadImage(fPath, key, app);
                    }
                }
                else{
                    holder.ivItem.setImageBitmap(this.cachedBitmap.get());
                }
            }
            else{
                holder.ivItem.setImageBitmap(null);
                // Without a stored token, the URL carries an empty device_token.
                DeviceToken _token = DeviceToken.load();
                String device_token = _token == null ? "" : _token.deviceToken;
                String url = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), fId, this.imageWidth, this.imageHeight, device_token);
                BaseMedia media = new BaseMedia();
                media.subtitle = url;
                // title carries the target file path, which onDownloaded passes on to loadImage.
                media.title = fPath;
                // Weak references let the row and holder be collected during the download; the
                // decode is then skipped if either is gone.
                final WeakReference<MarketInfoDetailImageItem> itemRef = new WeakReference<>(this);
                final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                //图片未下载,先下载
                FileDownloadTask down = new FileDownloadTask(){
                    protected void onDownloaded(BaseMedia media) {
                        if(media!=null
                                && itemRef.get()!=null
                                && holderRef.get()!=null
                                && media.type==2
                                ) {
                            loadImage(media.title, key, app);
                        }
                    }

                    @Override
                    protected void onPostExecute(BaseMedia media) {
                        onDownloaded(media);
                    }
                };
                // The thread pool executor lets several rows download in parallel instead of
                // queuing on AsyncTask's default serial executor.
                down.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
            }
        }
        else{
            holder.ivItem.setImageBitmap(null);
        }

    }

    /**
     * 加载图片
     */
    private void loadImage(final String fPath, final String key, final MyApplication app){
        // A new decode starts only if none has started, the last one was reclaimed, or it has
        // finished; a call made while a decode is running is dropped.
        if(loadTask == null
                || loadTask.get() == null
                || loadTask.get().getStatus()== AsyncTask.Status.FINISHED) {
            AsyncTask<String, Double, Bitmap> _previewLoadTask = new AsyncTask<String, Double, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... paramses) {
                    return decodeImage(paramses);
                }

                /**
                 * 图片解码
                 */
                protected Bitmap decodeImage(String... paramses){
                    String pth = paramses[0];

                    // Decodes down-sampled to the item size and stores the result in BitmapCache
                    // under the same path and size that binding looks up.
                    Bitmap img = BitmapUtils.decodeSampledFile(pth, imageWidth, imageHeight);
                    if(img!=null)
                        BitmapCache.putBitmap(pth, imageWidth, imageHeight, img);

                    return img;
                }

                @Override
                protected void onPostExecute(Bitmap img) {
                    onBitmapLoaded(img);
                }

                protected void onBitmapLoaded(Bitmap img){
                    SharedPreferences cachePreferences = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                    // The flag follows the decode result, so a failed decode clears it and the
                    // next bind downloads the file again. commit writes it synchronously before
                    // the refresh below.
                    cachePreferences.edit().putBoolean(key, img!=null).commit();

                    if(img!=null){
                        cachedBitmap = new WeakReference<>(img);
                    }

                    // Rebinds the stored position, which then finds cachedBitmap or the
                    // BitmapCache entry.
                    adapter.notifyItemChanged(position);
                }
            };

            loadTask = new WeakReference<>(_previewLoadTask);
            _previewLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fPath, key);
        }

    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_item)
        public ImageView ivItem;

        public ViewHolder(MarketInfoDetailImageItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // The height is fixed once here, from the item that created the holder.
            itemView.getLayoutParams().height = item.getItemHeight(itemView.getContext());
        }


        @Override
        public void onClick(View v) {
            Activity activity = (Activity) v.getContext();

            int position = this.getAdapterPosition();
            MarketInfoDetailImageItem item = (MarketInfoDetailImageItem) adapter.getItem(position);
            if(item!=null){
                if(item.galleryRef.get() != null){
                    Intent intent = new Intent(activity, PhotoGalleryActivity.class);
                    // The gallery receives the fragment's full image list and this row's index
                    // within it, converted from the adapter position.
                    intent.putExtra("data_source", item.galleryRef.get().getImageViewList()); //画廊数据源
                    intent.putExtra("start_pos", item.galleryRef.get().getImageIndex(position));
                    activity.startActivity(intent);
                    // Zero animations make the gallery appear without a transition.
                    activity.overridePendingTransition(0, 0);
                }

            }
        }
    }

}
