/*
 * Renders the header row of an opinion list: the author, the relative posting time, the article
 * title wrapped in dollar signs ahead of the opinion text, a reply count and a portrait. Every
 * value comes from the opinion JSON of the fragment reached through itemRef, so that fragment must
 * still be alive whenever the row is bound or measured. The portrait is looked up in three steps:
 * the in-memory BitmapCache, then a cache file flagged as complete in the "downloaded"
 * preferences, and finally a background download that fills both caches. bindViewHolder also fixes
 * the row height from measureHeight, and the ViewHolder styles the leading title as a coloured
 * link.
 */
package com.ixmenia.marketinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import com.solbetec.util.JsonUtils;
import com.solbetec.widget.autolinktextview.AutoLinkTextView;
import com.solbetec.widget.autolinktextview.LinkRule;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MarketinfoOptionHeaderItem extends FlexibleItem<MarketinfoOptionHeaderItem.ViewHolder> {
	/**
	 * The reference is weak so the item does not keep the fragment alive; every get() below
	 * assumes the fragment has not been collected.
	 */
	public WeakReference<MarketinfoOpinionFragment> itemRef;

	public MarketinfoOptionHeaderItem(MarketinfoOpinionFragment frag) {
		super();
		itemRef = new WeakReference<MarketinfoOpinionFragment>(frag);
	}

	@Override
	public int getLayoutId() {
		return R.layout.marketinfo_opinion_header_item;
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List list) {
		holder.tvMember.setText(itemRef.get().opinion.getString("create_name"));
		// The create_date text must match this pattern; on a parse failure the exception is
		// printed and tvTime keeps the text it already had.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date itemDate = dateFormat.parse(itemRef.get().opinion.getString("create_date"));
			holder.tvTime.setText(DisplayUtils.formatRelativeTime(itemDate));
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		String title = JsonUtils.getString(itemRef.get().opinion, "article_title", "");
		// With title "Gold" and content "up", the text becomes "$Gold$ up"; an empty title gives
		// "$$ up", which the holder's link rule leaves unmarked.
		String content = String.format("$%s$ %s", title, itemRef.get().opinion.getString("content"));
		holder.tvContent.setText(content);
		final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
		final int portraitFile = itemRef.get().opinion.getIntValue("portrait_file_id");
		// An id of zero or below means there is no portrait, so the row falls through to the
		// default image.
		if (portraitFile > 0) {
			final int portraitSize = DisplayUtils.dpToPx(app, 24);
			// One key serves both the memory cache and the downloaded flag; for file 57 at 48 px
			// it is "57_48_48".
			final String keyTag = String.format("%d_%d_%d", portraitFile, portraitSize, portraitSize);
			Bitmap cacheBmp = BitmapCache.getBitmap(String.valueOf(portraitFile), portraitSize, portraitSize);
			if (cacheBmp != null) {
				holder.ivPortrait.setImageBitmap(cacheBmp);
			}
			else {
				final SharedPreferences dledPrefer = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
				StringBuilder fileBuilder = new StringBuilder();
				// The path is the cache directory, then the file id as a folder, then a file named
				// by size, for example .../57/48_48 for a 48 px portrait. The folder is created
				// before anything is written into it.
				fileBuilder.append(FileUtils.createCacheDir("/Images/", app));
				fileBuilder.append(String.format("%d", portraitFile));
				File dir = new File(fileBuilder.toString());
				if (!dir.exists()) {
					dir.mkdirs();
				}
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
					// The flag is reset before downloading, so a file left by an unfinished
					// download is not decoded as complete on a later bind.
					dledPrefer.edit().putBoolean(keyTag, false).commit();
					DeviceToken curDevice = DeviceToken.load();
					String deviceToken = "";
					if (curDevice != null) {
						// Without a stored device token, the request is sent with an empty
						// device_token parameter.
						deviceToken = curDevice.deviceToken;
					}
					String apiUrl = app.getApiBaseUrl();
					BaseMedia task = new BaseMedia();
					// subtitle carries the request URL and title carries the destination path; the
					// callback then decodes the file named by result.title.
					task.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
							apiUrl,
							portraitFile,
							portraitSize,
							portraitSize,
							deviceToken);
					task.title = fileBuilder.toString();
					// Weak references let the item and the holder be collected while the download
					// runs; in that case the callback simply returns.
					final WeakReference<MarketinfoOptionHeaderItem> taskItem = new WeakReference<MarketinfoOptionHeaderItem>(MarketinfoOptionHeaderItem.this);
					final WeakReference<ViewHolder> taskHolder = new WeakReference<ViewHolder>(holder);
					FileDownloadTask dlTask = new FileDownloadTask() {

						protected void onDownloadFinished(BaseMedia result) {
							if (result == null || taskItem.get() == null || taskHolder.get() == null) {
								return;
							}
							// Only a result with type 2 is decoded; any other type leaves the
							// portrait unchanged.
							if (result.type == 2) {
								Bitmap bmp = BitmapUtils.decodeFile(result.title);
								if (bmp != null) {
									SharedPreferences dledPrefer = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
									// The flag is set only after the file decodes, so the next
									// bind can read the portrait from disk.
									dledPrefer.edit().putBoolean(keyTag, true).commit();
									taskHolder.get().ivPortrait.setImageBitmap(bmp);
									BitmapCache.putBitmap(String.valueOf(portraitFile), portraitSize, portraitSize, bmp);
								}
							}
						}

						@Override
						protected void onPostExecute(BaseMedia baseMedia) {
							// AsyncTask runs onPostExecute on the main thread, which allows the
							// ImageView to be changed here.
							onDownloadFinished(baseMedia);
						}
					};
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
		// For example, a remark_count of 3 is shown as 回复(3).
		holder.tvRemarkCount.setText(String.format("回复(%d)", itemRef.get().opinion.getIntValue("remark_count")));
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// The row height is forced to the measured value instead of being left to the layout.
		params.height = measureHeight(holder.itemView.getContext());
	}

	@Override
	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(this, view, adapter);
	}

	/**
	 * Computes the row height as a fixed 102 dp plus the height of the same "$title$ content" text
	 * at 14 sp, wrapped to the screen width less 48 dp. On a 1080 px wide screen where 48 dp is
	 * 144 px, the text wraps at 936 px.
	 */
	public int measureHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String title = JsonUtils.getString(itemRef.get().opinion, "article_title", "");
		String content = String.format("$%s$ %s", title, itemRef.get().opinion.getString("content"));
		int height = DisplayUtils.dpToPx(context, 102);
		height += DisplayUtils.measureTextHeight(content, DisplayUtils.spToPx(context, 14),
				dm.widthPixels - DisplayUtils.dpToPx(context, 48), 0);
		return height;
	}

	/**
	 * Holds the row's views and turns the leading title into a link; link clicks are delivered to
	 * onAutoLinkClick.
	 */
	public static class ViewHolder extends FlexibleViewHolder implements AutoLinkTextView.OnAutoLinkClickListener {

		@BindView(R.id.iv_portrait) public RoundedImageView ivPortrait;
		@BindView(R.id.tv_member) public TextView tvMember;
		@BindView(R.id.tv_time) public TextView tvTime;
		@BindView(R.id.tv_content) public AutoLinkTextView tvContent;
		@BindView(R.id.tv_remark_count) public TextView tvRemarkCount;

		public ViewHolder(MarketinfoOptionHeaderItem item, View view, FlexibleAdapter adapter) {
			super(view, adapter);
			ButterKnife.bind(this, view);
			// Matches only the leading '$'-wrapped title and needs at least one character between
			// the two '$'.
			LinkRule contentRule = new LinkRule("^\\$[^$]+\\$",
					ContextCompat.getColor(itemView.getContext(), R.color.material_color_light_blue_A700));
			// Besides adding the rule, this registers the holder as the click listener and sets
			// the colour a link takes in its selected state.
			tvContent.addLinkRule(6, contentRule);
			tvContent.setAutoLinkOnClickListener(ViewHolder.this);
			tvContent.setSelectedStateColor(ContextCompat.getColor(itemView.getContext(), R.color.material_color_orange_400));
		}

		@Override
		public void onAutoLinkClick(int linkType, String article) {

		}
	}
}
