/*
 * Adapter item for one gallery page. bindPhoto puts an ImageItem onto a PinchImageView: it first
 * shows a cached label bitmap, then picks tiled loading for images larger than four screens of
 * pixels, a weakly held bitmap, a BitmapCache hit, or a background decode. When the image size is
 * unknown but a path is set it starts a download; with neither it shows an empty progress ring. A
 * background decode stores its result and asks the adapter to rebind, so the next bind finds the
 * bitmap. The size read during bind is also used by animateTransition, which the Activity calls to
 * grow the page from, or shrink it back to, the rectangle given in the ImageItem.
 */
package com.solbetec.widget.photogallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.solbetec.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.media2.BaseMedia;
import com.solbetec.media2.ImageItem;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.GeometryUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.widget.pinchimageview.ImageDrawableLoader;
import com.solbetec.widget.pinchimageview.PinchImageView;
import com.solbetec.widget.pinchimageview.TiledImageSource;
import com.solbetec.widget.progressbar.CircleProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class PhotoItem extends FlexibleItem {
    public ImageItem photo;
    /**
     * Set by the constructor and cleared only by animateTransition type 1, including its
     * early-return path; while it is true, every bind makes the photo invisible.
     */
    private boolean hideImage;

    /**
     * Pixel size read from the file during bind. A value of 0 means unknown, which selects the
     * other RectCalculator overload in animateTransition and the download branch in bindPhoto.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    public int index;

    /**
     * Weak, so the bitmap can be collected; bindPhoto checks both that it still exists and that it
     * is not recycled before reusing it.
     */
    public WeakReference<Bitmap> cachedBitmap;

    /**
     * Kept only so loadThumbnail can tell whether a decode is still running.
     */
    private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;

    /**
     * Both are captured only on the first bind, and a later bind at another position does not
     * update them, so the refresh after a decode targets the first position.
     */
    private FlexibleAdapter adapter;
    private int adapterPosition;

    public PhotoItem(ImageItem photo, boolean hideImage, int index) {
        this.photo = photo;
        this.hideImage = hideImage;
        this.index = index;
    }

    @Override public int getLayoutId() {
        return R.layout.photo_gallery_item;
    }

    public PhotoViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new PhotoViewHolder(view, adapter);
    }

    /**
     * Type 1 grows from the thumbnail rectangle to the holder's on-screen rectangle, and type 2
     * does the reverse. Other types compute but do nothing. Returns early for a null holder or a
     * negative thumbnail width or height. With a holder but negative bounds, type 1 only makes the
     * view visible, without animating.
     */
    public void animateTransition(int type, PhotoViewHolder viewHolder) {
        // paddingRight and paddingBottom act as the source rectangle's width and height, so a
        // negative value skips the animation just as a missing holder does.
        if (viewHolder == null || photo.paddingBottom < 0 || photo.paddingRight < 0) {
            if (type == 1 && viewHolder != null) {
                viewHolder.photoView.setVisibility(View.VISIBLE);
                hideImage = false;
            }
            return;
        }

        int[] location = new int[]{0, 0};
        // Screen coordinates of the item view, paired below with the photo view's size.
        viewHolder.itemView.getLocationOnScreen(location);

        // Built as left, top, left + width, top + height: paddingLeft 10, paddingTop 20,
        // paddingRight 100 and paddingBottom 50 give (10, 20, 110, 70).
        RectF curImageRect = new RectF(photo.paddingLeft, photo.paddingTop
                , photo.paddingLeft + photo.paddingRight, photo.paddingTop + photo.paddingBottom);

        RectF curViewRect = new RectF(location[0], location[1]
                , location[0] + viewHolder.photoView.getWidth()
                , location[1] + viewHolder.photoView.getHeight());

        RectF curDrawableRect = new RectF(), targetDrawableRect = new RectF();
        // Both drawable rectangles use the same size inputs; only the source uses the ImageItem's
        // scaleType, while the full-view target always uses FIT_CENTER.
        if (imageWidth > 0 && imageHeight > 0) {
            PinchImageView.RectCalculator.calculate(curImageRect, imageWidth, imageHeight, photo.scaleType, curDrawableRect);
            PinchImageView.RectCalculator.calculate(curViewRect, imageWidth, imageHeight, ImageView.ScaleType.FIT_CENTER, targetDrawableRect);
        } else {
            PinchImageView.RectCalculator.calculate(curImageRect, photo.backgroundColor, photo.gravity, photo.scaleType, curDrawableRect);
            PinchImageView.RectCalculator.calculate(curViewRect, photo.backgroundColor, photo.gravity, ImageView.ScaleType.FIT_CENTER, targetDrawableRect);
        }

        Matrix fitMatrix = new Matrix();
        // The same matrix is the start state for type 1 and the end state for type 2, with the
        // identity matrix at the other end.
        GeometryUtils.fitMatrix(targetDrawableRect, curDrawableRect, fitMatrix);

        if (type == 1) {
            // The zero-duration calls snap the view to the source rectangle and fit matrix before
            // it is made visible, so the first visible frame matches the source. The 300 ms calls
            // then run to the full view rectangle and the identity matrix.
            viewHolder.photoView.animateRect(curImageRect, 0);
            viewHolder.photoView.animateRect(curViewRect, 300);
            viewHolder.photoView.animateMatrix(fitMatrix, 0);
            viewHolder.photoView.setVisibility(View.VISIBLE);
            hideImage = false;
            viewHolder.photoView.animateMatrix(new Matrix(), 300);
        } else if (type == 2) {
            // Snaps to the full view rectangle, then animates back to the source rectangle and the
            // fit matrix over 300 ms; the view is not hidden afterwards.
            viewHolder.photoView.animateRect(curViewRect, 0);
            viewHolder.photoView.animateRect(curImageRect, 300);
            viewHolder.photoView.animateMatrix(fitMatrix, 300);
        }
    }

    @Override public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindPhoto(adapter, (PhotoViewHolder) viewHolder, position, payloads);

    }

    /**
     * Branch order matters: a known size takes priority over downloading, and within that branch a
     * large image is loaded in tiles even if a bitmap is cached.
     */
    public void bindPhoto(FlexibleAdapter adapter, PhotoViewHolder holder, int position, List payloads) {
        if (this.adapter == null) {
            this.adapter = adapter;
            this.adapterPosition = position;
        }

        // 获取首选解析路径，优先取 name
        String thumbnail = photo.name != null ? photo.name : photo.thumbPath;
        // Only an existing file is probed. inJustDecodeBounds reads the size without decoding
        // pixels, and a file BitmapFactory cannot read yields -1, which fails the size checks
        // below just as 0 does.
        if (thumbnail != null && new File(thumbnail).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbnail, options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        }

        // 先显示缓存中的占位图
        Bitmap labelBitmap = BitmapCache.getBitmap(photo.text, photo.textSize, photo.textColor);
        // Shown first on every bind, so the page shows this label until a real image replaces it.
        holder.photoView.setImageBitmap(labelBitmap);

        if (imageHeight > 0 && imageWidth > 0) {//设置 或 计算 图片原始尺寸 完成
            holder.progressView.setVisibility(View.GONE);//隐藏进度条
            DisplayMetrics metrics = (holder.photoView.getResources().getDisplayMetrics());
            int screenPixCount = metrics.widthPixels * metrics.heightPixels;
            int drawablePixCount = imageWidth * imageHeight;

            // The threshold is four screens. A 1080 × 1920 display has 2,073,600 pixels, so
            // anything above 8,294,400 pixels, such as a 4000 × 3000 photo at 12,000,000, is
            // loaded in tiles.
            if (drawablePixCount > 4 * screenPixCount) {//图片超大，使用分片加载方式
                // 图片分片加载
                final ImageDrawableLoader imageLoader = new ImageDrawableLoader();
                //通过弱引用把PinchImageView传递给ImageDrawableLoader.OnLoadedListener
                final WeakReference<PinchImageView> photoRef = new WeakReference<>(holder.photoView);
                imageLoader.setOnLoadedListener(new ImageDrawableLoader.OnLoadedListener() {
                    @Override public void onLoaded() {
                        // The loader itself becomes the drawable once it reports it is loaded; if
                        // the view has been collected, nothing happens.
                        if (photoRef != null && photoRef.get() != null)
                            photoRef.get().setImageDrawable(imageLoader);
                    }
                });
                //current imageView size
                Point size = new Point(holder.photoView.getWidth(), holder.photoView.getHeight());
                // Loads from the same local file whose bounds were read above.
                imageLoader.load(new TiledImageSource(holder.photoView.getContext()
                                , Uri.fromFile(new File(thumbnail))), size
                );
            }
            else if (cachedBitmap != null && cachedBitmap.get() != null && !cachedBitmap.get().isRecycled()) {
                // Reuses the bitmap from this item's last background decode without touching the
                // shared cache.
                holder.photoView.setImageBitmap(cachedBitmap.get());
            }
            else {
                // The shared cache is keyed by file and pixel size, the same key loadThumbnail
                // stores under. On a miss the decode runs in the background, and its rebind lands
                // in the cachedBitmap branch above.
                Bitmap bitmap = BitmapCache.getBitmap(thumbnail, imageWidth, imageHeight);
                if (bitmap != null) {
                    holder.photoView.setImageBitmap(bitmap);
                } else {
                    loadThumbnail(); //异步加载图片
                }
            }

        }
        else if (photo.path != null && photo.path.trim().length() > 0) //下载图片
        {
            holder.progressView.setVisibility(View.GONE);//隐藏进度条

            BaseMedia file = new BaseMedia();
            // The request carries photo.path in subtitle and photo.thumbPath in title.
            file.subtitle = photo.path;
            file.title = photo.thumbPath;
            // Weak references keep the running download from holding this item or a recycled
            // holder alive; callbacks that find them gone do nothing.
            final WeakReference<PhotoItem> photoItemRef = new WeakReference<>(this);
            final WeakReference<PhotoViewHolder> holderRef = new WeakReference<>(holder);
            FileDownloadTask downloadTask = new FileDownloadTask() {
                @Override protected void onProgressUpdate(Double... progress) {
                    if (holderRef.get() != null)
                    {
                        if (holderRef.get().progressView.getVisibility() != View.VISIBLE)
                            holderRef.get().progressView.setVisibility(View.VISIBLE);
                        // Converts the progress fraction to a rounded percent: 0.456 gives 45.6 +
                        // 0.5 = 46.1, which is cast to 46.
                        holderRef.get().progressView.setProgress((int) (progress[0] * 100 + 0.5));
                    }
                }

                @Override protected void onPostExecute(BaseMedia file) {
                    // Only a non-null result whose type equals 2, while both references are still
                    // alive, goes on to the decode.
                    if (file != null && photoItemRef.get() != null && holderRef.get() != null)
                        if (file.type == 2)
                            loadThumbnail();
                }
            };
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } else {
            // With neither a size nor a path, the ring stays visible at 0.
            holder.progressView.setVisibility(View.VISIBLE);//显示进度条
            holder.progressView.setProgress(0);
        }

        // Hidden items stay hidden until animateTransition(1) makes them visible again.
        if (hideImage) {
            holder.photoView.setVisibility(View.INVISIBLE);
        } else {
            holder.photoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a decode only when no earlier task is known, it was collected, or it has finished, so
     * repeated binds do not stack decodes. It must run after a bind has stored adapter, because
     * the result callback uses it.
     */
    private void loadThumbnail() {
        if (loadTask == null || loadTask.get() == null || loadTask.get().getStatus() == AsyncTask.Status.FINISHED) {
            AsyncTask<String, Double, Bitmap> task = new AsyncTask<String, Double, Bitmap>() {
                @Override protected Bitmap doInBackground(String... params) {
                    return decodeThumbnail(params);
                }

                // Picks the file the same way bindPhoto does, preferring name over thumbPath.
                Bitmap decodeThumbnail(String... params) {
                    // 优先解析 name，为空时解析缩略图路径
                    String file = photo.name != null ? photo.name : photo.thumbPath;
                    Bitmap bitmap = BitmapUtils.decodeFile(file);
                    if (bitmap != null)
                    {
                        // Stored under the imageWidth and imageHeight current at decode time,
                        // which matches bindPhoto's lookup key as long as the size has not
                        // changed.
                        BitmapCache.putBitmap(file, imageWidth, imageHeight, bitmap);//缓存
                    }
                    return bitmap;
                }

                @Override protected void onPostExecute(Bitmap bitmap) {
                    onThumbnailLoaded(bitmap);
                }

                protected void onThumbnailLoaded(Bitmap bitmap) {
                    if (bitmap != null)
                    {
                        cachedBitmap = new WeakReference<>(bitmap);
                        // The rebind shows the bitmap through the cachedBitmap branch when the
                        // size is known; a null result changes nothing and leaves the label bitmap
                        // in place.
                        adapter.notifyItemChanged(adapterPosition);
                    }
                }
            };
            loadTask = new WeakReference<>(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    /**
     * Looks up the photo view and the progress ring once per inflated row; the photo view must be
     * a PinchImageView.
     */
    public static class PhotoViewHolder extends FlexibleViewHolder {
        public PinchImageView photoView;
        public CircleProgressView progressView;

        public PhotoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            photoView = (PinchImageView) view.findViewById(R.id.image_item);
            progressView = (CircleProgressView) view.findViewById(R.id.indicator);
            photoView.setNestedScrollingEnabled(true);//启用嵌套滑动
        }
    }
}
