/*
 * A list item for a file attachment being uploaded: a thumbnail, a cover whose height shrinks as
 * the upload progresses, a hint text and a close button. The thumbnail comes from a weakly held
 * bitmap, a local file, or a server download for uploads that have a fileId. Bitmaps are cached in
 * BitmapCache, and a "downloaded" SharedPreferences flag marks thumbnails saved on disk. The
 * adapter and position are recorded on the first bind, so the background thumbnail task can
 * refresh the row later. The close button reports the attachment to the listener.
 */
package com.ixmenia.tradelead;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.media2.Attachment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class UploadingFileItem extends FlexibleItem {
    private Attachment uploadItem;
    /**
     * Recorded only on the first bindViewHolder call; applyThumbnail uses them to notify the row.
     */
    private FlexibleAdapter adapter = null;
    private int position;
    /**
     * Held weakly so the bitmap can be reclaimed. bindViewHolder reloads the thumbnail when the
     * reference has been cleared.
     */
    public WeakReference<Bitmap> thumbnailRef;
    /**
     * Recomputed on every bind as 60 dp in pixels; it is used in cache keys, decode sizes, file
     * names and the download URL.
     */
    private int thumbSize;
    private OnItemCloseListener closeListener;

    /**
     * Lets loadThumbnailAsync skip starting a second decode while one is still pending or running.
     */
    private WeakReference<AsyncTask<String,Double,Bitmap>> loadingTask = null;

    public interface OnItemCloseListener{
        void onItemClose(Attachment uploadItem);
    }

    public UploadingFileItem(Attachment uploadItem, OnItemCloseListener closeListener){
        super();
        this.uploadItem = uploadItem;
        this.closeListener = closeListener;
    }

    /**
     * Tries three sources in order: BitmapCache keyed by fileId, a file on disk marked as
     * downloaded, and finally a server download. Type 1 uses the image endpoint and an Images
     * path, and other types use the video endpoint and an "ss_" prefix. For example, fileId 42
     * with thumbSize 120 gives the tag "42_120_120" for type 1 and "ss_42_120_120" otherwise.
     */
    private void loadFileImage(final MyApplication app, final ViewHolder holder){
        String tag;
        if( uploadItem.type==1 ) {
            tag = String.format("%d_%d_%d", uploadItem.video.fileId, thumbSize,thumbSize);

        } else {
            tag = String.format("ss_%d_%d_%d", uploadItem.video.fileId, thumbSize,thumbSize);
        }
        Bitmap bm = BitmapCache.getBitmap(String.valueOf(uploadItem.video.fileId), thumbSize, thumbSize);
        if( bm!=null ) {
            holder.ivUploading.setImageBitmap(bm);
            return;
        }
        SharedPreferences downloaded = app.getSharedPreferences("downloaded", 0);
        String filePath;
        if( uploadItem.type==1 ) {
            filePath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", uploadItem.video.fileId);
        } else {
            filePath = FileUtils.createCacheDir("/Videos/", app) + String.format("%d", uploadItem.video.fileId);
        }
        // A directory named after the fileId is created so the thumbnail file can be written
        // inside it.
        File fdir = new File(filePath);
        if( !fdir.exists() ) {
            fdir.mkdirs();
        }
        if( uploadItem.type==1 ) {
            filePath = String.format("%s/%d_%d", filePath, thumbSize, thumbSize);
        } else {
            filePath = String.format("%s/ss_%d_%d", filePath,  thumbSize, thumbSize);
        }
        // The flag is set only after a downloaded file decodes, so a file on disk without the flag
        // is not read.
        if( downloaded.getBoolean(tag, false)) {
            bm = BitmapUtils.decodeFile(filePath);
            if( bm!=null ) {
                holder.ivUploading.setImageBitmap(bm);
                BitmapCache.putBitmap(String.valueOf(uploadItem.video.fileId), thumbSize, thumbSize, bm);
            }
        }
        if( bm!=null ) {
            return;
        }
        // The flag is reset so it stays false until this download decodes successfully.
        downloaded.edit().putBoolean(tag, false).commit();

        DeviceToken dt = DeviceToken.load();
        String deviceToken = (dt==null) ? "" : dt.deviceToken;
        String imgUrl;
        BaseMedia task = new BaseMedia();
        if( uploadItem.type==1 ) {
            imgUrl = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), uploadItem.video.fileId, thumbSize, thumbSize, deviceToken);
        } else {
            imgUrl = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), uploadItem.video.fileId, thumbSize, thumbSize, deviceToken);
        }
        // BaseMedia carries the download request: subtitle holds the URL and title the destination
        // path, and the callback decodes media.title.
        task.subtitle = imgUrl;
        task.title = filePath;
        // Weak references let the item and holder be collected while the download runs; the
        // callback does nothing if either is gone.
        WeakReference<UploadingFileItem> itemRef = new WeakReference<UploadingFileItem>(this);
        WeakReference<ViewHolder> holderRef = new WeakReference<ViewHolder>(holder);
        final String theTag = tag;
        new FileDownloadTask(){
            protected void download(BaseMedia media) {
                if( media==null || itemRef.get()==null || holderRef.get()==null )
                    return;
                // 2 marks a finished download
                if( media.type==2 ) {
                    Bitmap bm = BitmapUtils.decodeFile(media.title);
                    if(bm!=null) {
                        app.getSharedPreferences("downloaded", 0).edit().putBoolean(theTag, true).commit();
                        // The holder may have been recycled for another row in the meantime, so
                        // the image is set only if it still shows this item. The cache is filled
                        // in either case.
                        int pos = holderRef.get().getAdapterPosition();
                        if( pos!=RecyclerView.NO_POSITION && itemRef.get().adapter.getItem(pos)==itemRef.get() )
                            holderRef.get().ivUploading.setImageBitmap(bm);
                        BitmapCache.putBitmap(String.valueOf(itemRef.get().uploadItem.video.fileId), thumbSize, thumbSize, bm);
                    }
                }
            }
            @Override
            protected void onPostExecute(BaseMedia o) {
                download(o);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{task});
    }

    /**
     * Looks up the cache by the local path. On a miss, it clears the image and starts a background
     * decode, which later refreshes the row.
     */
    private void bindThumbnail(String filePath, ViewHolder holder) {
        Bitmap bm = BitmapCache.getBitmap(filePath, thumbSize, thumbSize);
        if( bm!=null ) {
            holder.ivUploading.setImageBitmap(bm);
            return;
        }
        holder.ivUploading.setImageBitmap(null);
        loadThumbnailAsync();
    }

    private void loadThumbnailAsync() {
        // A new task starts only if there is none, its reference was collected, or it has
        // FINISHED.
        if( loadingTask!=null && loadingTask.get()!=null && loadingTask.get().getStatus()!= AsyncTask.Status.FINISHED )
            return;
        AsyncTask<String,Double,Bitmap> task = new AsyncTask(){
            // This runs on a background thread, ignores its arguments and reads the path from the
            // attachment. Type 2 takes a video frame and type 1 decodes a sampled image.
            // Any other type returns null, and nothing is cached.
            protected Bitmap createThumbnail(String... files) {
                String filePath = (uploadItem.video.extension!=null) ? uploadItem.video.extension : uploadItem.video.fileName;
                Bitmap bitmap = null;
                if( uploadItem.type==2 ) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                } else if( uploadItem.type==1 ) {
                    bitmap = BitmapUtils.decodeSampledFile(filePath, thumbSize, thumbSize);
                }
                if( bitmap!=null ) {
                    BitmapCache.putBitmap(filePath, thumbSize, thumbSize, bitmap);
                }
                return bitmap;
            }
            // Stores the bitmap weakly and notifies the recorded position, so the next bind reads
            // it from thumbnailRef.
            protected void applyThumbnail(Bitmap bitmap) {
                if( bitmap!=null ) {
                    thumbnailRef = new WeakReference<Bitmap>(bitmap);
                    adapter.notifyItemChanged(position);
                }
            }
            @Override
            protected Object doInBackground(Object[] files) {
                return createThumbnail((String[])files);
            }
            @Override
            protected void onPostExecute(Object bl) {
                applyThumbnail((Bitmap)bl);
            }
        };
        loadingTask = new WeakReference<>(task);
        // No arguments are needed, because createThumbnail reads the path from the attachment.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_uploading_file;
    }

    public ViewHolder createViewHolder(View v, FlexibleAdapter adapter) {
        return new ViewHolder(v,adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    /**
     * Sets the progress cover and hint from mediaType, then picks the image: an audio icon for
     * type 3, the held thumbnail, a local file, or a server download.
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        if( this.adapter==null ) { this.adapter = adapter; this.position = position; }
        thumbSize = DisplayUtils.dpToPx(holder.itemView.getContext(), 60.0F);
        // mediaType 2 and 3 both hide the cover; only 3 shows the hint text.
        if( uploadItem.video.mediaType==2 ) {
            holder.tvHint.setText("");
            holder.progressCover.getLayoutParams().height = 0;
        } else if( uploadItem.video.mediaType==3 ) {
            holder.progressCover.getLayoutParams().height = 0;
            holder.tvHint.setText("上传失败");
        } else {
            holder.tvHint.setText("");
            // The cover is the part that has not been uploaded yet. With a 120 px thumbSize and an
            // offset of 30 out of 100, the rate is 0.3 and the cover is (0.7*120 + 0.5) = 84 px
            // tall.
            double rate = uploadItem.video.offset/(double)uploadItem.video.totalSize;
            holder.progressCover.getLayoutParams().height = (int)((1.0-rate)* thumbSize+0.5);
            holder.progressCover.requestLayout();
        }
        holder.progressCover.requestLayout();
        MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
        if( uploadItem.type==3 ) {
            holder.ivUploading.setImageResource(R.drawable.file_selector_audio);
        } else {
            if( thumbnailRef!=null && thumbnailRef.get()!=null ) {
                holder.ivUploading.setImageBitmap(thumbnailRef.get());
            } else {
                // The local path comes from extension when it is non-null, otherwise from
                // fileName. Only a non-empty path to an existing file is decoded locally.
                String filePath = (uploadItem.video.extension!=null) ? uploadItem.video.extension : uploadItem.video.fileName;
                if( filePath!=null && filePath.length()>0 && new File(filePath).exists() ) {
                    bindThumbnail(filePath, holder);
                } else {
                    // A server fetch happens only for mediaType 2 with a positive fileId; any
                    // other case shows no image.
                    if (uploadItem.video.mediaType == 2 && uploadItem.video.fileId > 0) {
                        loadFileImage(app, holder);
                    } else {
                        holder.ivUploading.setImageBitmap(null);
                    }
                }
            }
        }
        // The indicator is hidden on every bind, in all branches.
        holder.indicator.setVisibility(View.GONE);
    }

    public RecyclerView.ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view,adapter);
    }

    /**
     * Holds the row's bound views. The close button gets a white rounded rectangle with a 12.5 dp
     * radius and a 1 dp translucent black border.
     */
    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_hint)
        public TextView tvHint;
        @BindView(R.id.progress_cover)
        public View progressCover;
        @BindView(R.id.indicator)
        public ProgressBar indicator;
        @BindView(R.id.iv_uploading)
        public ImageView ivUploading;
        @BindView(R.id.ib_close)
        public ImageButton ibClose;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this,view);
            int radius = DisplayUtils.dpToPx(view.getContext(), 12.5f);
            int borderWidth = DisplayUtils.dpToPx(view.getContext(), 1.0f);
            int borderColor = ContextCompat.getColor(view.getContext(), R.color.material_translucent_black_400);
            ibClose.setBackground(DrawableUtils.createStrokedRect(radius, borderColor, borderWidth, Color.WHITE));
            ibClose.setOnClickListener(this);
        }

        /**
         * A click on close finds the item at the holder's adapter position and passes its
         * attachment to the listener; other clicks go to the base holder.
         */
        @Override
        public void onClick(View view) {
            if( view == ibClose ){
                UploadingFileItem item = (UploadingFileItem) adapter.getItem(getAdapterPosition());
                if( item.closeListener!=null ) {
                    item.closeListener.onItemClose(item.uploadItem);
                }
            } else {
                super.onClick(view);
            }
        }

    }

}
