/*
 * Renders one opinion row from its own JSON object: the author, the relative time, the plain
 * content text and a portrait, then forces the row height from measureHeight. The portrait follows
 * the same order as in the header row: memory cache, then a flagged cache file, then a download.
 * Here, however, the ImageView is tagged with the bound item, so a download that finishes after
 * the holder was rebound does not overwrite the newer row's portrait. The ViewHolder only binds
 * views; all data flow happens in bindViewHolder.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MarketinfoOptionItem extends FlexibleItem<MarketinfoOptionItem.ViewHolder> {
	/**
	 * The fields read from this object are create_name, create_date, content and portrait_file_id.
	 */
	public JSONObject itemData;

	public MarketinfoOptionItem(JSONObject data) {
		super();
		itemData = data;
	}

	@Override
	public int getLayoutId() {
		return R.layout.marketinfo_opinion_item;
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {
		holder.tvMember.setText(itemData.getString("create_name"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date itemDate = dateFormat.parse(itemData.getString("create_date"));
			holder.tvTime.setText(DisplayUtils.formatRelativeTime(itemDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.tvContent.setText(itemData.getString("content"));
		final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
		final int portraitFile = itemData.getIntValue("portrait_file_id");
		// The tag records which item currently owns this recycled holder; the download callback
		// compares against it.
		holder.ivPortrait.setTag(this);
		if (portraitFile > 0) {
			final int portraitSize = DisplayUtils.dpToPx(app, 24);
			// Shared key for the memory cache and the downloaded flag, for example "57_48_48" for
			// file 57 at 48 px. It matches the header row's key, so both rows reuse one download.
			final String keyTag = String.format("%d_%d_%d", portraitFile, portraitSize, portraitSize);
			Bitmap cacheBmp = BitmapCache.getBitmap(String.valueOf(portraitFile), portraitSize, portraitSize);
			if (cacheBmp != null) {
				holder.ivPortrait.setImageBitmap(cacheBmp);
			}
			else {
				final SharedPreferences dledPrefer = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
				StringBuilder fileBuilder = new StringBuilder();
				fileBuilder.append(FileUtils.createCacheDir("/Images/", app));
				fileBuilder.append(String.format("%d", portraitFile));
				File dir = new File(fileBuilder.toString());
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Completes the path as cache dir, file id, then /w_h. The id folder is created
				// first so the download can write into it.
				fileBuilder.append(String.format("/%d_%d", portraitSize, portraitSize));
				// 先从文件缓存中读取图片
				if (dledPrefer.getBoolean(keyTag, false)) {
					cacheBmp = BitmapUtils.decodeFile(fileBuilder.toString());
					if (cacheBmp != null) {
						holder.ivPortrait.setImageBitmap(cacheBmp);
						BitmapCache.putBitmap(String.valueOf(portraitFile), portraitSize, portraitSize, cacheBmp);
					}
				}
				// 缓存中没有数据, 从网络下载
				if (cacheBmp == null) {
					// Clears any portrait left from the item this holder showed before, so an old
					// image is not visible while the download runs.
					holder.ivPortrait.setImageBitmap(null);
					// The flag is reset before the download, so a partial file from an interrupted
					// attempt is never decoded as finished.
					dledPrefer.edit().putBoolean(keyTag, false).commit();
					DeviceToken curDevice = DeviceToken.load();
					String deviceToken = "";
					if (curDevice != null) {
						deviceToken = curDevice.deviceToken;
					}
					String apiUrl = app.getApiBaseUrl();
					BaseMedia task = new BaseMedia();
					task.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
							apiUrl,
							portraitFile,
							portraitSize,
							portraitSize,
							deviceToken);
					task.title = fileBuilder.toString();
					// Weak references let the item and the holder be collected during the
					// download, in which case the callback does nothing.
					final WeakReference<MarketinfoOptionItem> taskItem = new WeakReference<>(this);
					final WeakReference<ViewHolder> taskHolder = new WeakReference<>(holder);
					FileDownloadTask dlTask = new FileDownloadTask() {

						protected void onDownloadFinished(BaseMedia result) {
							if (result == null || taskItem.get() == null || taskHolder.get() == null) {
								return;
							}
							if (result.type == 2) {
								Bitmap bmp = BitmapUtils.decodeFile(result.title);
								if (bmp != null) {
									SharedPreferences dledPrefer = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
									dledPrefer.edit().putBoolean(keyTag, true).commit();
									// The image is set only if the holder still belongs to this
									// item; otherwise the bitmap is just cached for when this item
									// is bound again.
									if (taskHolder.get().ivPortrait.getTag() == taskItem.get()) {
										taskHolder.get().ivPortrait.setImageBitmap(bmp);
									}
									BitmapCache.putBitmap(String.valueOf(portraitFile), portraitSize, portraitSize, bmp);
								}
							}
						}

						@Override
						protected void onPostExecute(BaseMedia baseMedia) {
							onDownloadFinished(baseMedia);
						}
					};
					// Running on the thread pool lets several portraits download in parallel; each
					// result returns to onPostExecute on the main thread.
					dlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
				}
			}
		}
		else {
			Bitmap defaultPortrait = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
			holder.ivPortrait.setImageBitmap(defaultPortrait);
			// The default portrait is drawn over an opaque white background.
			holder.ivPortrait.setBackgroundColor(0xffffffff);
		}
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		params.height = measureHeight(holder.itemView.getContext());
	}

	@Override
	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	/**
	 * Row height is a fixed 64 dp plus the content text measured at 14 sp within the screen width
	 * less 48 dp. For example, if 64 dp is 192 px and the text measures 150 px, the height is 342
	 * px.
	 */
	public int measureHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String content = itemData.getString("content");
		int height = DisplayUtils.dpToPx(context, 64);
		height += DisplayUtils.measureTextHeight(content, DisplayUtils.spToPx(context, 14),
				dm.widthPixels - DisplayUtils.dpToPx(context, 48), 0);
		return height;
	}

	public static class ViewHolder extends FlexibleViewHolder {

		@BindView(R.id.iv_portrait) public RoundedImageView ivPortrait;
		@BindView(R.id.tv_member) public TextView tvMember;
		@BindView(R.id.tv_time) public TextView tvTime;
		@BindView(R.id.tv_content) public TextView tvContent;

		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			ButterKnife.bind(this, view);
		}
	}
}
