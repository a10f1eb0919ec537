/*
 * Binds one media file to a cell of a three-column grid and handles taps on it. bindViewHolder
 * draws the selection badge from selectionOrder on every bind. On a full bind it also draws the
 * placeholder, badges and duration for the file's kind. A missing thumbnail comes from BitmapCache
 * or else from loadThumbnail, whose background task caches the decoded bitmap and asks the adapter
 * to rebind this item. FileViewHolder sends a tap on the check area to the fragment's
 * toggleSelection, and sends other taps by kind to an image preview, an external video player, an
 * audio dialog or a selection toggle.
 */
package com.solbetec.fileselector.items;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbetec.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.fileselector.FileSelectorActivity;
import com.solbetec.fileselector.FileSelectorPreviewFragment;
import com.solbetec.fileselector.MainFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media.player.AudioPlayerDialog;
import com.solbetec.media.player.PlayerIntents;
import com.solbetec.media2.ImageItem;
import com.solbetec.media2.MediaFile;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DateFormatter;
import com.solbetec.util.DrawableUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FileItem extends FlexibleItem<FileItem.FileViewHolder> {
    public MediaFile mediaFile;
    /**
     * Position of this file in the selection order. A value above zero marks it selected and is
     * shown as the badge number when more than one item may be chosen.
     */
    public int selectionOrder;
    /**
     * Captured on the first bind and used by the thumbnail task to request a rebind of this item.
     */
    private FlexibleAdapter adapter = null;
    public WeakReference<MainFragment> fragmentRef;
    /**
     * Weak handle to the thumbnail task. loadThumbnail starts a new task only when this is null,
     * cleared or finished, so rebinding during a load does not start a second decode.
     */
    private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;
    /**
     * Held weakly so the bitmap can be reclaimed. bindViewHolder then falls back to BitmapCache or
     * to a new load.
     */
    public WeakReference<Bitmap> thumbnailRef;
    private int adapterPosition;
    /**
     * Edge length in pixels, read from the fragment once at construction and used both for
     * decoding and as the cache lookup size.
     */
    private int thumbSize;

    public FileItem(MainFragment fragment, MediaFile file, int index) {
        this.mediaFile = file;
        this.selectionOrder = index;
        this.fragmentRef = new WeakReference<>(fragment);
        this.thumbSize = fragment.getItemSize();
        setSelectable(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.file_selector_image_grid_item;
    }

    @Override
    public FileViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new FileViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FileViewHolder holder, int position, List payloads) {
        // Only the first bind records the adapter and position, so a later thumbnail load notifies
        // the position seen at that first bind.
        if (this.adapter == null) { //for dynamic loading thumbnail
            this.adapter = adapter;
            this.adapterPosition = position;
        }

        /** Check mode and set corresponding checkbox */
        FileSelectorActivity activity = (FileSelectorActivity) fragmentRef.get().getActivity();
        int checkRes = 0;
        // In multi-select mode (totalLimit above 1) the activity picks a checkbox drawable per
        // kind. A result of zero or less, or single-select mode, falls back to the single checkbox
        // drawable.
        if (activity.params.totalLimit() > 1) checkRes = activity.getCheckboxResId(mediaFile.kind);
        if (checkRes <= 0) checkRes = R.drawable.file_selector_checkbox_single_selector;
        holder.checkText.setBackgroundResource(checkRes);

        /** Selection check */
        if (this.selectionOrder > 0) {
            // The order number is shown only in multi-select mode, so a single selection shows an
            // empty checked box.
            if (activity.params.totalLimit() > 1)
                holder.checkText.setText(String.valueOf(selectionOrder));
            else
                holder.checkText.setText("");
        } else {
            holder.checkText.setText("");
        }
        // Tells the fragment whether this item is selected (selectionOrder above zero) so it can
        // restyle the holder. Every bind here passes false as the second argument.
        fragmentRef.get().updateItemSelection(this.selectionOrder >0?true:false, false, holder);

        // A bind with payloads refreshes only the checkbox and selection above. The picture,
        // badges and duration are redrawn only on a full bind, such as the one notifyItemChanged
        // triggers after a thumbnail load.
        if (payloads == null || payloads.size() <= 0) {
            // GIF badge
            holder.gifText.setVisibility(mediaFile.isGif()? View.VISIBLE : View.GONE);

            // Type check
            if (mediaFile.kind == 3) {
                // Kind 3 gets the audio flag and a fixed placeholder, and never starts a thumbnail
                // load.
                holder.durationText.setVisibility(View.VISIBLE);
                Drawable d = ContextCompat.getDrawable(activity,
                        R.drawable.file_selector_picture_audio);
                DrawableUtils.setCompoundDrawable(holder.durationText, d, 0);
                holder.picture.setImageResource(R.drawable.file_selector_audio_placeholder);
            } else {
                Drawable d = ContextCompat.getDrawable(activity,
                        R.drawable.file_selector_video_flag);
                DrawableUtils.setCompoundDrawable(holder.durationText, d, 0);

                // check if it has loaded thumbnail already
                if (this.thumbnailRef != null && this.thumbnailRef.get() != null && !this.thumbnailRef.get().isRecycled()) {
                    holder.picture.setImageBitmap(this.thumbnailRef.get());
                } else {
                    // The thumbnail is missing or recycled. The key is extension when non-null,
                    // else fileName, which is the same key the background task caches under, so a
                    // later bind finds the bitmap in the cache.
                    String key = (mediaFile.extension != null) ? mediaFile.extension : mediaFile.fileName;
                    Bitmap bitmap = BitmapCache.getBitmap(key, thumbSize, thumbSize);
                    if (bitmap != null) {
                        holder.picture.setImageBitmap(bitmap);
                    } else {
                        // Grey fill stays until loadThumbnail finishes and triggers a rebind.
                        holder.picture.setImageResource(R.color.material_color_grey_200);
                        loadThumbnail();
                    }
                }
            }

            // set long chart
            holder.longChartText.setVisibility(mediaFile.duration > mediaFile.height * 5? View.VISIBLE : View.GONE);

            // Kinds 2 and 3 show a duration: width is multiplied by 1000 and formatted with the
            // mm:ss pattern, so a width of 75 becomes 75000, with "0:00" passed as the fallback
            // text. Other kinds reset the text and hide the label.
            if (mediaFile.kind == 2 || mediaFile.kind == 3) {
                long duration = mediaFile.width * 1000;
                String text = DateFormatter.format2("mm:ss", duration, "0:00");
                holder.durationText.setText(text);
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setText("0:00");
                holder.durationText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isLastItem(int position) {
        // Assumes three columns. With 7 items rowsCount is 2, so position 6 counts as last (6 / 3
        // = 2 > 1) while positions 3 to 5 do not (1 > 1 is false).
        int count = this.adapter.getCurrentItems().size();
        int rowsCount = count / 3;
        if (count % 3 != 0) {
            int nextCount = count + 1;
        }
        return position / 3 > rowsCount - 1;
    }

    @Override
    public boolean isFirstItem(int position) {
        // Positions 0 to 2 make up the first row of the three-column grid.
        return position < 3;
    }

    /**
     * 开辟异步线程动态加载缩略图
     */
    private void loadThumbnail() {
        // A task is started only when none is recorded, its reference was cleared, or it has
        // finished. A pending or running task is left alone.
        if ((this.loadTask == null) || (this.loadTask.get() == null) ||
                (this.loadTask.get().getStatus() == AsyncTask.Status.FINISHED)) {
            AsyncTask<String, Double, Bitmap> task = new AsyncTask<String, Double, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    // Runs on a pool thread. Kind 2 gets a MINI_KIND video frame and kind 1 a file
                    // decoded and sampled to thumbSize. Any other kind yields null, which is
                    // neither cached nor followed by a rebind.
                    String key = (mediaFile.extension != null) ? mediaFile.extension : mediaFile.fileName;
                    Bitmap bitmap = null;
                    if (mediaFile.kind == 2)
                        bitmap = ThumbnailUtils.createVideoThumbnail(key, MediaStore.Video.Thumbnails.MINI_KIND);
                    else if (mediaFile.kind == 1)
                        bitmap = BitmapUtils.decodeSampledFile(key, thumbSize, thumbSize);
                    // Caching under the key and size that bindViewHolder looks up lets a rebind
                    // reuse the bitmap even after thumbnailRef has been cleared.
                    if (null != bitmap) BitmapCache.putBitmap(key, thumbSize, thumbSize, bitmap);
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap thumbnail) {
                    // Runs on the main thread. A null result keeps the grey placeholder and
                    // requests no rebind, so the next full bind tries again.
                    if (null != thumbnail) {
                        thumbnailRef = new WeakReference<>(thumbnail);
                        adapter.notifyItemChanged(adapterPosition);
                    }
                }
            };
            this.loadTask = new WeakReference<>(task);
            // THREAD_POOL_EXECUTOR lets several cells decode in parallel instead of queuing on the
            // serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * View holder of a media file grid cell
     */
    public static class FileViewHolder extends FlexibleViewHolder {
        public ImageView picture;
        public TextView checkText;
        public LinearLayout checkLayout;
        public TextView durationText;
        public TextView gifText;
        public TextView longChartText;

        /**
         * Sets the cell height to the fragment's item size and makes the check area clickable.
         * onClick handles the check area by its id and handles any other view it receives in the
         * else branch.
         */
        public FileViewHolder(FileItem fileItem, View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);

            picture = (ImageView) this.itemView.findViewById(R.id.iv_picture);
            checkText = (TextView) this.itemView.findViewById(R.id.tv_check);
            checkLayout = (LinearLayout) this.itemView.findViewById(R.id.ll_check);
            durationText = (TextView) this.itemView.findViewById(R.id.tv_duration);
            gifText = (TextView) this.itemView.findViewById(R.id.tv_isGif);
            longChartText = (TextView) this.itemView.findViewById(R.id.tv_long_chart);

            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.height = fileItem.fragmentRef.get().getItemSize();
            itemView.setLayoutParams(lp);

            // Add the onclick listener
            FileSelectorActivity activity = (FileSelectorActivity) fileItem.fragmentRef.get().getActivity();
            checkLayout.setVisibility(View.VISIBLE);
            checkLayout.setOnClickListener(this);
        }

        /**
         * ------Loading and assembling a list of ImageItem to pass to the Viewer
         */
        private ArrayList<ImageItem> assembleImageItems() {
            // Only kind 1 items enter the list, in adapter order, which is why imageViewerPosition
            // counts kind 1 items to find the start index. The i passed to ImageItem is still the
            // adapter position.
            ArrayList<ImageItem> items = new ArrayList<>();
            for (int i = 0; i < this.adapter.getItemCount(); i++) {
                FileItem fileItem = (FileItem) this.adapter.getItem(i);
                if (fileItem.mediaFile.kind == 1) {
                    List<FlexibleViewHolder> holders = this.adapter.getBoundViewHolders();
                    // Now finds the view holder
                    FileViewHolder holder = null;
                    // Searches the bound holders for the one at position i whose picture has been
                    // laid out. holder is reset to null on each miss, so it is non-null after the
                    // loop only on a match.
                    for (FlexibleViewHolder h : holders) {
                        holder = (FileViewHolder) h;
                        if (null != holder.picture && holder.getAdapterPosition() == i && holder.picture.getWidth() > 0 && holder.picture.getHeight() > 0) {
                            break;
                        } else {
                            holder = null;
                        }
                    }
                    // Sets up the ImageItem to be passed along
                    ImageItem item;
                    int[] locWindow = new int[2];
                    String key = (null != fileItem.mediaFile.extension) ? fileItem.mediaFile.extension : fileItem.mediaFile.fileName;
                    // A visible cell supplies its screen location, view size, scale type and, when
                    // it shows a BitmapDrawable, the bitmap's own size. Otherwise the view size is
                    // used for the bitmap size as well.
                    if (null != holder) {
                        holder.picture.getLocationOnScreen(locWindow);
                        int bitmapWidth = holder.picture.getWidth();
                        int bitmapHeight = holder.picture.getHeight();
                        if (holder.picture.getDrawable() instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) holder.picture.getDrawable()).getBitmap();
                            bitmapWidth = bitmap.getWidth();
                            bitmapHeight = bitmap.getHeight();
                        }
                        item = new ImageItem(null, fileItem.mediaFile.fileName,
                                fileItem.mediaFile.extension, null, null, locWindow[0], locWindow[1],
                                holder.picture.getWidth(), holder.picture.getHeight(), i, key,
                                fileItem.thumbSize, fileItem.thumbSize, bitmapWidth, bitmapHeight,
                                holder.picture.getScaleType(), true);
                    } else {
                        // Items without a laid-out holder get -1 for location and sizes, with
                        // CENTER_CROP as the scale type.
                        item = new ImageItem(null, fileItem.mediaFile.fileName,
                                fileItem.mediaFile.extension, null, null, -1, -1, -1, -1, i,
                                key, fileItem.thumbSize, fileItem.thumbSize, -1, -1, ImageView.ScaleType.CENTER_CROP, true);
                    }
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Counts kind 1 items before the one at index getAdapterPosition(). For example, kinds [2, 1, 3, 1] with
         * getAdapterPosition() equal to 3 give 1. If no kind 1 item matches, the position is returned unchanged.
         */
        private int imageViewerPosition() { // Determine the correct image viewer position adjusted after ignoring non-photo items
            int pidx3 = this.getAdapterPosition();
            int adjIdx = 0;
            for (int j = 0; j < this.adapter.getItemCount(); j++) {
                FileItem fi0 = (FileItem) this.adapter.getItem(j);
                if (fi0.mediaFile.kind == 1) {
                    if (j == this.getAdapterPosition()) {
                        pidx3 = adjIdx;
                        break;
                    }
                    adjIdx++;
                }
            }
            return pidx3;
        }

        @Override
        public void onClick(View view) {
            FileItem fileItem = (FileItem) this.adapter.getItem(this.getAdapterPosition());
            // A tap on the check area always toggles selection; other taps are handled by kind.
            if (view.getId() == R.id.ll_check) {
                fileItem.fragmentRef.get().toggleSelection(this.getAdapterPosition());
            } else {
                FileSelectorActivity activity = (FileSelectorActivity) fileItem.fragmentRef.get().getActivity();
                FragmentManager fm = activity.getFragmentManager();

                // Kind 1 opens the preview only when params.showPreview is set; otherwise it
                // reaches the final else and toggles selection. A preview fragment already
                // registered under the tag is reused, given new arguments and added to
                // fragment_container.
                if (fileItem.mediaFile.kind == 1 && activity.params.showPreview) {
                    String tag = FileSelectorPreviewFragment.class.getName();
                    FileSelectorPreviewFragment fragment = (FileSelectorPreviewFragment) fm.findFragmentByTag(tag);
                    if (fragment == null) fragment = new FileSelectorPreviewFragment();

                    Bundle args = new Bundle();
                    args.putSerializable("data_source", assembleImageItems());
                    args.putInt("start_pos", imageViewerPosition());
                    fragment.setArguments(args);

                    fm.beginTransaction().add(R.id.fragment_container, fragment, tag).commit();
                } else if (fileItem.mediaFile.kind == 2) {
                    // launch an external video player
                    activity.startActivity(PlayerIntents.buildIntentWithMedia(activity, false, null, null,
                            null, Uri.fromFile(new File(fileItem.mediaFile.fileName)), null, null));
                } else if (fileItem.mediaFile.kind == 3) {
                    // Kind 3 opens the audio dialog with the file's URI, reusing a dialog already
                    // registered under the same tag.
                    String tag = AudioPlayerDialog.class.getName();
                    AudioPlayerDialog fragment = (AudioPlayerDialog) fm.findFragmentByTag(tag);
                    if (fragment == null) fragment = new AudioPlayerDialog();

                    Bundle args = new Bundle();
                    args.putParcelable("audio_uri", Uri.fromFile(new File(fileItem.mediaFile.fileName)));
                    fragment.setArguments(args);
                    fragment.show(fm, tag);
                } else
                    fileItem.fragmentRef.get().toggleSelection(this.getAdapterPosition());
            }
        }
    }
}
