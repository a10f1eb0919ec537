package com.solbetec.widget.pinchimageview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drawable for an image too large to decode in one piece. load decodes it on a background
 * thread in tiles (BitmapRegionDecoder), subsampled so the whole image is about twice the view's
 * size, which keeps detail when zoomed in without one huge bitmap. The drawable's intrinsic size
 * is the image's full size; once the tiles are ready the listener hears onLoaded on the main
 * thread.
 */
public class ImageDrawableLoader extends Drawable {

    private static final String TAG = "ImageDrawableLoader";

    /**
     * Side of one decoded tile, in decoded pixels.
     */
    private static final int TILE_SIZE = 1024;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RectF tileRect = new RectF();

    private OnLoadedListener onLoadedListener;
    private List<Tile> tiles = Collections.emptyList();
    private int imageWidth = -1;
    private int imageHeight = -1;

    public ImageDrawableLoader() {
    }

    public void setOnLoadedListener(OnLoadedListener listener) {
        this.onLoadedListener = listener;
    }

    /**
     * @param viewSize the size the image is shown at; the screen's size when it is 0 x 0
     */
    public void load(final TiledImageSource source, Point viewSize) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        final int targetWidth = 2 * (viewSize.x > 0 ? viewSize.x : metrics.widthPixels);
        final int targetHeight = 2 * (viewSize.y > 0 ? viewSize.y : metrics.heightPixels);
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode(source, targetWidth, targetHeight);
            }
        }, TAG).start();
    }

    private void decode(TiledImageSource source, int targetWidth, int targetHeight) {
        BitmapRegionDecoder decoder;
        try {
            InputStream in = source.open();
            try {
                decoder = BitmapRegionDecoder.newInstance(in, false);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot decode " + source, e);
            return;
        }
        final int width = decoder.getWidth();
        final int height = decoder.getHeight();

        // the largest power of two that still leaves the image at least the target size
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        int step = TILE_SIZE * sampleSize;

        final List<Tile> decoded = new ArrayList<>();
        for (int top = 0; top < height; top += step) {
            for (int left = 0; left < width; left += step) {
                Rect region = new Rect(left, top, Math.min(left + step, width), Math.min(top + step, height));
                Bitmap bitmap = decoder.decodeRegion(region, options);
                if (bitmap != null) {
                    decoded.add(new Tile(region, bitmap));
                }
            }
        }
        decoder.recycle();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                imageWidth = width;
                imageHeight = height;
                tiles = decoded;
                invalidateSelf();
                if (onLoadedListener != null) {
                    onLoadedListener.onLoaded();
                }
            }
        });
    }

    @Override
    public int getIntrinsicWidth() {
        return imageWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return imageHeight;
    }

    /**
     * Draws each tile into its part of the bounds, which stand for the whole image.
     */
    @Override
    public void draw(Canvas canvas) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        Rect bounds = getBounds();
        float scaleX = (float) bounds.width() / imageWidth;
        float scaleY = (float) bounds.height() / imageHeight;
        for (Tile tile : tiles) {
            tileRect.set(bounds.left + tile.region.left * scaleX, bounds.top + tile.region.top * scaleY,
                    bounds.left + tile.region.right * scaleX, bounds.top + tile.region.bottom * scaleY);
            canvas.drawBitmap(tile.bitmap, null, tileRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static class Tile {
        final Rect region;
        final Bitmap bitmap;

        Tile(Rect region, Bitmap bitmap) {
            this.region = region;
            this.bitmap = bitmap;
        }
    }

    public interface OnLoadedListener {
        void onLoaded();
    }
}
