/*
 * Shows a captured image full screen and lets the user keep it or discard it. The path comes from
 * the launching intent's data URI. onCreate reads only the image bounds, then waits for the first
 * layout so the view size is known. Images larger than four times the screen's pixel count go
 * through a tiled drawable loader. Smaller ones come from a live weak reference, then from
 * BitmapCache, and only then from a background decode in loadPreview, which also fills the cache.
 */
package com.solbetec.media.camera.ui.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.solbetec.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.util.BitmapUtils;
import com.solbetec.widget.pinchimageview.PinchImageView;
import com.solbetec.widget.pinchimageview.TiledImageSource;
import com.solbetec.widget.pinchimageview.ImageDrawableLoader;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageResultActivity extends Activity implements View.OnClickListener {

    private PinchImageView previewView;
    private ImageButton closeButton;
    private ImageButton doneButton;

    /**
     * Both stay 0 unless the bounds decode succeeds; onCreate schedules a preview only when both
     * are positive.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Held weakly; loadPreview uses it so that it does not start a second decode while one is
     * still pending or running.
     */
    private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;
    /**
     * Set when a background decode finishes, so a later layout pass can reuse that bitmap while it
     * is still reachable and not recycled.
     */
    WeakReference<Bitmap> previewBitmapRef;


    @Override
    public void onClick(View v) {
        // Discard: the activity finishes at once without setting a result, and a main-thread
        // handler deletes the file 500 ms later.
        if (v == this.closeButton) {
            Uri contentUri = getIntent().getData();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    File file = new File(contentUri.getPath());
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }, 500);
            finish();
        } else if (v == this.doneButton) {
            // Keep: the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_image_result_activity);

        this.closeButton = (ImageButton)findViewById(R.id.ib_close);
        this.closeButton.setOnClickListener(this);

        this.doneButton = (ImageButton)findViewById(R.id.ib_done);
        this.doneButton.setOnClickListener(this);
        this.previewView = (PinchImageView)findViewById(R.id.iv_preview);
        // Zoom and nested scrolling are turned off, so the preview stays fixed.
        this.previewView.setNestedScrollingEnabled(false);
        this.previewView.setZoomEnabled(false);

        Uri contentUri = getIntent().getData();
        final String imagePath = contentUri.getPath();
        if (imagePath != null) {

            File imageFile = new File(imagePath);
            if (imageFile != null && imageFile.exists()) {
                // read only the image bounds

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated. A failed decode leaves them non-positive, which skips the
                // preview below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            }

            if (imageHeight > 0 && imageWidth > 0) {
                // The listener waits until the view has been laid out, so getWidth and getHeight
                // return real sizes when they are passed to the loader.
                this.previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the preview source is chosen only
                        // once and not on every later layout pass.
                        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int pixels = imageHeight * imageWidth;
                        int screenPixels = metrics.widthPixels * metrics.heightPixels;

                        // For example, a 4000x3000 image has 12,000,000 pixels. On a 1080x1920
                        // screen the limit is 4 x 2,073,600 = 8,294,400, so that image takes the
                        // tiled path.
                        if (pixels > screenPixels * 4) {
                            // large image: load it through the drawable loader

                            ImageDrawableLoader loader = new ImageDrawableLoader();
                            // The listener holds the view only weakly and sets the drawable only
                            // if the view is still reachable when loading ends.
                            final WeakReference<PinchImageView> reference = new WeakReference<PinchImageView>(previewView);
                            loader.setOnLoadedListener(new ImageDrawableLoader.OnLoadedListener() {
                                @Override
                                public void onLoaded() {
                                    if (reference != null && reference.get() != null) {
                                        reference.get().setImageDrawable(loader);
                                    }
                                }
                            });
                            loader.load(new TiledImageSource(ImageResultActivity.this, getIntent().getData()), new Point(previewView.getWidth(), previewView.getHeight()));
                        } else {

                            // Smaller images try three sources in turn, cheapest first.
                            if (previewBitmapRef != null && previewBitmapRef.get() != null && !previewBitmapRef.get().isRecycled()) {
                                previewView.setImageBitmap(previewBitmapRef.get());
                            } else {
                                // The cache key is the path plus the image dimensions, the same
                                // key that loadPreview stores under.
                                Bitmap bitmap = BitmapCache.getBitmap(imagePath, imageWidth, imageHeight);
                                if (bitmap != null) {
                                    previewView.setImageBitmap(bitmap);
                                } else {
                                    loadPreview();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void loadPreview() {

        // A new task starts only when none exists, its reference has been cleared, or it has
        // finished; a call while one is pending or running does nothing.
        if (this.loadTask == null
                || this.loadTask.get() == null
                || this.loadTask.get().getStatus() == AsyncTask.Status.FINISHED) {

            AsyncTask<String, Double, Bitmap> task = new AsyncTask<String, Double, Bitmap>() {

                protected Bitmap decodeInBackground(String... params) {
                    String path = params[0];
                    // Runs on a pool thread. A decoded bitmap is cached before it is returned, and
                    // a null result is neither cached nor shown.
                    Bitmap bitmap = BitmapUtils.decodeSampledFile(path, imageWidth, imageHeight);
                    if (bitmap != null) {

                        BitmapCache.putBitmap(path, imageWidth, imageHeight, bitmap);
                    }
                    return bitmap;
                }

                protected void showBitmap(Bitmap bitmap) {
                    if (bitmap != null) {
                        // onPostExecute calls this on the main thread, so the view is updated
                        // there.
                        previewBitmapRef = new WeakReference<>(bitmap);
                        previewView.setImageBitmap(bitmap);
                    }
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    return decodeInBackground(params);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showBitmap(bitmap);
                }
            };


            loadTask = new WeakReference<>(task);
            Uri uri = getIntent().getData();
            String imagePath = uri.getPath();
            // The path is read again from the intent. THREAD_POOL_EXECUTOR lets the decode run in
            // parallel with other AsyncTasks rather than on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
        }
    }
}
