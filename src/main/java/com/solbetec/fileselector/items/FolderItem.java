/*
 * Binds one album folder to a row showing its name, its file count and a cover taken from its
 * first file. The cover comes from thumbnailRef, then from BitmapCache keyed by that file's
 * fileName. Failing both, loadThumbnail's background task decodes the cover, caches it and asks
 * the adapter to rebind this row. The adapter, position and thumbnail size are fixed on the first
 * bind, and the adapter, task and bitmap are held only weakly.
 */
package com.solbetec.fileselector.items;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbetec.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.MediaFile;
import com.solbetec.media2.MediaFolder;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class FolderItem extends FlexibleItem<FolderItem.FolderViewHolder> {
    public MediaFolder folder;
    private WeakReference<Bitmap> thumbnailRef;
    private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;
    private WeakReference<FlexibleAdapter> adapterRef;
    private int adapterPosition;
    private int thumbSize;

    public FolderItem(MediaFolder folder) {
        this.folder = folder;
        setSelectable(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.file_selector_album_folder_item;
    }

    @Override
    public FolderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new FolderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FolderViewHolder holder, int position, List payloads) {
        // The first bind records the adapter, the position and a 50 dp thumbnail size in pixels.
        // Later binds reuse them, so a finished load notifies the first position seen.
        if (this.adapterRef == null) {
            this.adapterRef = new WeakReference<>(adapter);
            this.adapterPosition = position;
            this.thumbSize = DisplayUtils.dpToPx(holder.itemView.getContext(), 50.0F);
        }
        String folderName = folder.name;
        int itemCount = folder.files.size();
        // folder.files must hold at least one entry, since get(0) throws on an empty list. That
        // first file decides the cover.
        MediaFile mediaFile = folder.files.get(0);
        // A kind 3 cover always uses the audio placeholder and never starts a load.
        if ((mediaFile != null) && (mediaFile.kind == 3)) {
            holder.picture.setImageResource(R.drawable.file_selector_audio_placeholder);
        // check if it has loaded thumbnail already
        } else if (this.thumbnailRef != null && this.thumbnailRef.get() != null && !this.thumbnailRef.get().isRecycled()) {
            holder.picture.setImageBitmap(this.thumbnailRef.get());
        } else {
            // Unlike FileItem, the cache key here is the file's fileName.
            Bitmap bitmap = BitmapCache.getBitmap(mediaFile.fileName, thumbSize, thumbSize);
            if (bitmap != null) {
                holder.picture.setImageBitmap(bitmap);
            } else {
                holder.picture.setImageResource(R.color.material_color_grey_200);
                loadThumbnail();
            }
        }
        // A folder of 12 files shows "(12)".
        holder.countText.setText("(" + itemCount + ")");
        holder.nameText.setText(folderName);
    }

    /**
     * 开辟异步线程动态加载缩略图
     */
    private void loadThumbnail() {
        // Same guard as in FileItem: a pending or running task blocks a second load.
        if ((this.loadTask == null) || (this.loadTask.get() == null) ||
                (this.loadTask.get().getStatus() == AsyncTask.Status.FINISHED)) {
            AsyncTask<String, Double, Bitmap> task = new AsyncTask<String, Double, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    MediaFile mediaFile = folder.files.get(0);
                    Bitmap bitmap = null;
                    // Kind 2 gets a MICRO_KIND frame and kind 1 a sampled decode. Other kinds
                    // yield null, which is neither cached nor followed by a rebind.
                    if (mediaFile.kind == 2)
                        bitmap = ThumbnailUtils.createVideoThumbnail(mediaFile.fileName, MediaStore.Video.Thumbnails.MICRO_KIND);
                    else if (mediaFile.kind == 1)
                        bitmap = BitmapUtils.decodeSampledFile(mediaFile.fileName, thumbSize, thumbSize);
                    if (null != bitmap) BitmapCache.putBitmap(mediaFile.fileName, thumbSize, thumbSize, bitmap);
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap thumbnail) {
                    if (null != thumbnail) {
                        thumbnailRef = new WeakReference<>(thumbnail);
                        // The adapter is held weakly, so the rebind is skipped once it is gone.
                        // The bitmap still stays in thumbnailRef and BitmapCache for the next
                        // bind.
                        if (adapterRef != null && adapterRef.get() != null)
                            adapterRef.get().notifyItemChanged(adapterPosition);
                    }
                }
            };
            this.loadTask = new WeakReference<>(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * View holder of an album folder row
     */
    public static class FolderViewHolder extends FlexibleViewHolder {
        ImageView picture;
        TextView nameText;
        TextView countText;

        public FolderViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);
            picture = (ImageView) this.itemView.findViewById(R.id.first_image);
            nameText = (TextView) this.itemView.findViewById(R.id.tv_folder_name);
            countText = (TextView) this.itemView.findViewById(R.id.image_num);
        }
    }
}
