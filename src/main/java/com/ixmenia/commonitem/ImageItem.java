/*
 * Shows one remote image, identified by the file_id in its JSON, in a list row at a fixed width
 * and height, using a disk copy and two in-memory caches. On bind, a SharedPreferences flag keyed
 * by file id and size says whether the sized file was decoded before. If it was, the bitmap comes
 * from the item's weak reference, then BitmapCache, and only then from a background decode in
 * loadImage. Without the flag, FileDownloadTask fetches the sized image to the cache path and then
 * hands it to loadImage. loadImage records the decode outcome in the same flag, keeps the bitmap
 * weakly and asks the adapter to redraw the saved position, which runs bind again.
 */
package com.ixmenia.commonitem;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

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
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImageItem extends FlexibleItem {
	private JSONObject json = null;
	/**
	 * Weak so the decoded bitmap can be reclaimed; bind checks it for clearing and recycling
	 * before reusing it.
	 */
	private WeakReference<Bitmap> cachedBitmap = null;
	private int width = 0;
	private int height = 0;
	/**
	 * Captured on the first bind only, and used by loadImage to call notifyItemChanged once a
	 * decode finishes.
	 */
	private FlexibleAdapter adapter = null;
	private int position = 0;
	private View.OnClickListener clickListener = null;
	/**
	 * Holds the current decode so that a bind arriving while it is still pending or running does
	 * not start a second one.
	 */
	private WeakReference<AsyncTask<String, Double, Bitmap>> loadTask = null;

	public ImageItem(JSONObject json, int width, int height,
			View.OnClickListener clickListener) {
		super();
		this.json = json;
		this.width = width;
		this.height = height;
		this.clickListener = clickListener;
	}

	// Decodes the downloaded file in the background, then refreshes the item
	private void loadImage(String filename, String key, final MyApplication app) {
		// A new task starts only when none exists, the old one has been collected, or it has
		// FINISHED; a PENDING or RUNNING task is left alone.
		if (this.loadTask == null || this.loadTask.get() == null
				|| this.loadTask.get().getStatus() == AsyncTask.Status.FINISHED) {
			AsyncTask<String, Double, Bitmap> task = new AsyncTask<String, Double, Bitmap>() {
				protected Bitmap decode(String... params) {
					String filename = params[0];
					// Decodes at a reduced sample size for the item's width and height, and stores
					// the result in BitmapCache under the same filename and size that bind looks
					// up.
					Bitmap bitmap = BitmapUtils.decodeSampledFile(filename,
							ImageItem.this.width, ImageItem.this.height);
					if (bitmap != null) {
						BitmapCache.putBitmap(filename, ImageItem.this.width,
								ImageItem.this.height, bitmap);
					}
					return bitmap;
				}

				protected void onDecoded(Bitmap result) {
					SharedPreferences pref = app.getSharedPreferences(
							"downloaded", 0);
					if (result != null) {
						// A true flag tells later binds the file can be decoded from disk. A
						// failed decode stores false, so the next bind downloads again.
						pref.edit().putBoolean(key, true).commit();
						ImageItem.this.cachedBitmap = new WeakReference<Bitmap>(
								result);
					} else {
						pref.edit().putBoolean(key, false).commit();
					}

					// The redraw goes back through bind, which now finds the bitmap in
					// cachedBitmap.
					ImageItem.this.adapter.notifyItemChanged(ImageItem.this.position);
				}

				@Override
				protected Bitmap doInBackground(String... params) {
					return decode(params);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					onDecoded(result);
				}
			};
			this.loadTask = new WeakReference<AsyncTask<String, Double, Bitmap>>(
					task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename,
					key);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_item_image;
	}

	public ImageViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ImageViewHolder(this, view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter,
			RecyclerView.ViewHolder holder, int position, List payloads) {
		ImageViewHolder h = (ImageViewHolder) holder;
		bindViewHolder(adapter, h, position, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter, ImageViewHolder holder,
			int position, List payloads) {
		if (this.adapter == null) {
			this.adapter = adapter;
			this.position = position;
		}

		ImageView imageView = (ImageView) holder.itemView;
		int file_id = this.json.getIntValue("file_id");
		MyApplication app = (MyApplication) holder.itemView.getContext()
				.getApplicationContext();
		if (file_id > 0) {
			// Example: file 42 at 300x200 gives the flag key 42_300_200 and a file named 300_200
			// inside the Images cache directory suffixed with 42, so each size of a file is stored
			// and flagged separately.
			String key = String.format("%d_%d_%d", file_id, this.width,
					this.height);
			String cacheDir = FileUtils.createCacheDir("/Images/", app);
			cacheDir += String.format("%d", file_id);
			File dir = new File(cacheDir);
			// The per-file directory must exist before the download writes into it.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String filename = String.format("%s/%d_%d", cacheDir, this.width,
					this.height);
			SharedPreferences pref = app.getSharedPreferences("downloaded", 0);
			// The flag defaults to false, so a file never seen before is downloaded.
			if (pref.getBoolean(key, false)) {
				if (this.cachedBitmap == null || this.cachedBitmap.get() == null
						|| this.cachedBitmap.get().isRecycled()) {
					Bitmap bitmap = BitmapCache.getBitmap(filename, this.width,
							this.height);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						loadImage(filename, key, app);
					}
				} else {
					imageView.setImageBitmap(this.cachedBitmap.get());
				}
			} else {
				// With no stored token, an empty device token is sent in the request.
				DeviceToken info = DeviceToken.load();
				String deviceId = "";
				if (info != null) {
					deviceId = info.deviceToken;
				}

				// subtitle holds the request URL and title holds the local path built above;
				// handleResult reads the path back from result.title.
				BaseMedia task = new BaseMedia();
				task.subtitle = String
						.format("%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
								app.getApiBaseUrl(), file_id, this.width,
								this.height, deviceId);
				task.title = filename;

				// Weak references let a late result be ignored if the item or holder has been
				// collected by the time it arrives.
				final WeakReference<ImageItem> itemRef = new WeakReference<ImageItem>(
						this);
				final WeakReference<ImageViewHolder> holderRef = new WeakReference<ImageViewHolder>(
						holder);
				new FileDownloadTask() {
					protected void handleResult(BaseMedia result) {
						if (result != null) {
							if (itemRef.get() == null || holderRef.get() == null) {
								return;
							}

							// Only a result whose type is 2 is decoded; a null result or any other
							// type leaves the view as it is and the flag unset.
							if (result.type == 2) {
								loadImage(result.title, key, app);
							}
						}
					}

					@Override
					protected void onPostExecute(BaseMedia result) {
						handleResult(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new BaseMedia[] { task });
			}
		} else {
			// A file_id that is zero, negative or absent (getIntValue gives 0) clears the view, so
			// a recycled holder does not show an old image.
			imageView.setImageBitmap(null);
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view,
			FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

	public static class ImageViewHolder extends FlexibleViewHolder {
		private View.OnClickListener listener = null;

		public ImageViewHolder(ImageItem item, View view,
				FlexibleAdapter adapter) {
			super(view, adapter);

			// The listener is copied from the item that created the holder, not from any item
			// bound to it later.
			this.listener = item.clickListener;
		}

		@Override
		public void onClick(View v) {
			if (this.listener != null) {
				// The tag carries the adapter position so a shared listener can tell which image
				// was tapped. Without a listener, the default FlexibleViewHolder click handling
				// runs.
				v.setTag(getAdapterPosition());
				this.listener.onClick(v);
			} else {
				super.onClick(v);
			}
		}
	}
}
