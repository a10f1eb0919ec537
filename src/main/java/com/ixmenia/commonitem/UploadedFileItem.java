/*
 * Shows a fixed-size thumbnail for an uploaded file described by JSON: an audio icon, a downloaded
 * image or video snapshot, or nothing for other types. For images and videos it tries BitmapCache
 * under the file id first. It then decodes the sized file from disk when the SharedPreferences
 * flag says it was saved, and otherwise downloads it with FileDownloadTask. The key string serves
 * both as the flag name and as the ImageView tag. A download that finishes after the holder has
 * been rebound is therefore discarded instead of drawn into the wrong row. The holder sizes the
 * row and hides the upload controls once, at creation.
 */
package com.ixmenia.commonitem;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class UploadedFileItem extends FlexibleItem {
	private JSONObject json = null;
	private int width = 0;
	private int height = 0;

	public UploadedFileItem(JSONObject json, int width, int height) {
		super();
		this.json = json;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_item_uploading_file;
	}

	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(this, view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter,
			RecyclerView.ViewHolder holder, int position, List payloads) {
		ViewHolder h = (ViewHolder) holder;
		bindViewHolder(adapter, h, position, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder,
			int position, List payloads) {
		MyApplication app = (MyApplication) holder.itemView.getContext()
				.getApplicationContext();

		int type = json.getIntValue("type");
		final int fileId = json.getIntValue("file_id");
		// Clearing the tag first means a pending download from an earlier binding no longer
		// matches, even when this bind shows an icon or a cached bitmap.
		holder.ivUploading.setTag(null);

		// type: 1 = image, 2 = video, 3 = audio
		if (type == 3) {
			holder.ivUploading.setImageResource(R.drawable.file_selector_audio);
		} else if (type == 1 || type == 2) {
			final String key;
			if (type == 1) {
				// Example: image 42 at 120x120 uses key 42_120_120 and file 120_120 under the
				// Images directory for 42. A video uses ss_42_120_120 and ss_120_120 under the
				// Videos directory, so image and video flags never clash.
				key = String.format("%d_%d_%d", fileId, this.width, this.height);
			} else {
				key = String.format("ss_%d_%d_%d", fileId, this.width,
						this.height);
			}
			// BitmapCache is keyed here by the file id as text plus the size, not by the file
			// path.
			Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(fileId),
					this.width, this.height);
			if (bitmap != null) {
				holder.ivUploading.setImageBitmap(bitmap);
			} else {
				SharedPreferences pref = app.getSharedPreferences("downloaded",
						0);
				String cacheDir = null;
				if (type == 1) {
					cacheDir = FileUtils.createCacheDir("/Images/", app);
					cacheDir += String.format("%d", fileId);
				} else {
					cacheDir = FileUtils.createCacheDir("/Videos/", app);
					cacheDir += String.format("%d", fileId);
				}
				File dir = new File(cacheDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String filename = null;
				if (type == 1) {
					filename = String.format("%s/%d_%d", cacheDir, this.width,
							this.height);
				} else {
					filename = String.format("%s/ss_%d_%d", cacheDir,
							this.width, this.height);
				}
				if (pref.getBoolean(key, false)) {
					// If the flag is set but the file fails to decode, bitmap stays null and the
					// code falls through to a fresh download below.
					bitmap = BitmapUtils.decodeFile(filename);
					if (bitmap != null) {
						holder.ivUploading.setImageBitmap(bitmap);
						BitmapCache.putBitmap(String.valueOf(fileId),
								this.width, this.height, bitmap);
					}
				}
				if (bitmap == null) {
					holder.ivUploading.setImageBitmap(null);
					holder.ivUploading.setTag(key);
					// The flag is reset to false before downloading, so it turns true only after a
					// downloaded file decodes.
					pref.edit().putBoolean(key, false).commit();

					DeviceToken info = DeviceToken.load();
					String deviceId = "";
					if (info != null) {
						deviceId = info.deviceToken;
					}

					// Download the resized file, then decode and cache it
					final BaseMedia task = new BaseMedia();
					if (type == 1) {
						task.subtitle = String
								.format("%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
										app.getApiBaseUrl(), fileId, this.width,
										this.height, deviceId);
					} else {
						task.subtitle = String
								.format("%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
										app.getApiBaseUrl(), fileId, this.width,
										this.height, deviceId);
					}
					task.title = filename;

					final WeakReference<UploadedFileItem> itemRef = new WeakReference<UploadedFileItem>(
							this);
					final WeakReference<ViewHolder> holderRef = new WeakReference<ViewHolder>(
							holder);
					new FileDownloadTask() {
						protected void handleResult(BaseMedia result) {
							if (result != null) {
								// The result is dropped if the item or holder was collected, or if
								// the holder's tag no longer equals this key because the holder
								// was rebound meanwhile.
								if (itemRef.get() == null
										|| holderRef.get() == null
										|| !key.equals(holderRef.get().ivUploading.getTag())) {
									return;
								}
								// Only a result of type 2 is decoded; other types leave the view
								// blank.
								if (result.type == 2) {
									Bitmap bitmap = BitmapUtils
											.decodeFile(result.title);
									if (bitmap != null) {
										SharedPreferences pref = app
												.getSharedPreferences("downloaded",
														0);
										pref.edit().putBoolean(key, true)
												.commit();
										holderRef.get().ivUploading
												.setImageBitmap(bitmap);
										BitmapCache.putBitmap(
												String.valueOf(fileId),
												UploadedFileItem.this.width,
												UploadedFileItem.this.height,
												bitmap);
									}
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
			}
		} else {
			holder.ivUploading.setImageBitmap(null);
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view,
			FlexibleAdapter adapter) {
		return createViewHolder(view, adapter);
	}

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

		public ViewHolder(UploadedFileItem item, View view,
				FlexibleAdapter adapter) {
			super(view, adapter);

			ButterKnife.bind(this, view);

			// Every row takes the width and height of the item that created the holder, matching
			// the size the thumbnails are requested at.
			itemView.getLayoutParams().width = item.width;
			itemView.getLayoutParams().height = item.height;
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ivUploading
					.getLayoutParams();
			params.rightMargin = 0;
			params.topMargin = 0;
			ivUploading.setLayoutParams(params);
			ivUploading.setBackgroundColor(ContextCompat.getColor(
					itemView.getContext(), R.color.main_background_light));
			// The 1px padding lets the background colour show as a thin border around the
			// thumbnail.
			ivUploading.setPadding(1, 1, 1, 1);

			// The upload controls are hidden once here and bind never changes them, so the row
			// only ever shows the thumbnail.
			ibClose.setVisibility(View.GONE);
			progressCover.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}
	}
}
