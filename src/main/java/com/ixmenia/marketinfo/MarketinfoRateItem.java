/*
 * Shows one JSON record as a list row: author name, relative creation time, content text, remark
 * count and a 24dp portrait. The portrait is looked up first in the memory BitmapCache, then in an
 * on-disk file trusted only when a "downloaded" preference flag is set, and otherwise fetched by a
 * background download. A download that finishes updates the row only if the holder still carries
 * this item in its tag. The row height is set from measureHeight. Tapping the comment area pushes
 * a MarketinfoOpinionFragment that carries the record.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import com.solbetec.fragments.NavigationFragment;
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

public class MarketinfoRateItem extends FlexibleItem {

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public RoundedImageView    ivPortrait;
        @BindView(R.id.tv_member)
        public TextView            tvMember;
        @BindView(R.id.tv_time)
        public TextView            tvTime;
        @BindView(R.id.fl_arrow)
        public FrameLayout         flArrow;
        @BindView(R.id.tv_content)
        public TextView            tvContent;
        @BindView(R.id.ll_comment)
        public LinearLayout        llComment;
        @BindView(R.id.tv_comment_count)
        public TextView            tvCommentCount;

        public ViewHolder(MarketinfoRateItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // Binding must come before the listener calls, because flArrow and llComment are null
            // until ButterKnife fills them.
            ButterKnife.bind(this, view);

            flArrow.setOnClickListener(this);
            llComment.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The item is fetched from the adapter by its current position, so a recycled holder
            // acts on whatever record it shows at click time.
            int position = getAdapterPosition();

            // The view's context must be an Activity whose fragment manager holds a
            // NavigationFragment under navigation_fragment. Otherwise the casts or the call on the
            // fragment fail.
            Activity activity = (Activity)v.getContext();
            MyApplication app = (MyApplication)activity.getApplicationContext();
            NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            navigationFragment.getCurrentManager();

            MarketinfoRateItem item = (MarketinfoRateItem)adapter.getItem(position);
            if (v == flArrow) {
            } else if (v == llComment) {
                MarketinfoOpinionFragment fragment = new MarketinfoOpinionFragment();
                Bundle bundle = new Bundle();
                // The whole JSON record is handed to the opinion fragment under the "opinion" key.
                bundle.putSerializable("opinion", item.data);
                fragment.setArguments(bundle);
                navigationFragment.pushFragment(fragment, MarketinfoOpinionFragment.class.getName());
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Record read by key: content, create_name, create_date, remark_count, portrait_file_id and
     * create_by.
     */
    public JSONObject   data;

    public MarketinfoRateItem(JSONObject data) {
        this.data = data;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_rate_item;
    }

    /**
     * Fixed 88dp for the header and padding, plus the height of the content at 14sp wrapped to the
     * screen width less 48dp of insets. For example, if dpToPx scales by a density of 2 on a
     * 1080px screen, that is 176px plus the text height at a 984px wrap width.
     */
    public int measureHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = DisplayUtils.dpToPx(context, 68 + 20);
        int h = 0;
        String text = data.getString("content");
        h += DisplayUtils.measureTextHeight(text, DisplayUtils.spToPx(context, 14), dm.widthPixels - DisplayUtils.dpToPx(context, 16 + 8 + 8 + 16), 0);
        return height + h;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        holder.tvMember.setText(data.getString("create_name"));
        // This tag lets a download that finishes later check whether the holder still shows this
        // item.
        holder.ivPortrait.setTag(R.id.iv_portrait, this);

        // If the date does not parse, only the stack trace is printed and tvTime keeps its earlier
        // text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(data.getString("create_date"));
            holder.tvTime.setText(DisplayUtils.formatRelativeTime(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.tvContent.setText(data.getString("content"));
        holder.tvCommentCount.setText(String.format("%d", data.getIntValue("remark_count")));

        MyApplication    app = (MyApplication)holder.itemView.getContext().getApplicationContext();

        // fastjson's getIntValue yields 0 for a missing key, so a record with no portrait takes
        // the default-portrait branch.
        int portraitFileId = data.getIntValue("portrait_file_id");
        if (portraitFileId > 0) {
            // the white backing that the default portrait gets is taken off a recycled row
            holder.ivPortrait.setBackgroundColor(0x00000000);
            int px = DisplayUtils.dpToPx(app, 24);
            // Preference key for the download flag. For example, file 57 at 48px gives "57_48_48".
            final String cacheKey = String.format("%d_%d_%d", portraitFileId, px, px);

            Bitmap bmp = BitmapCache.getBitmap(String.valueOf(portraitFileId), px, px);
            if (bmp != null) {
                holder.ivPortrait.setImageBitmap(bmp);
            } else {
                SharedPreferences    downloadedPref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                // Each file id gets its own directory under the cache's Images folder, and the
                // image file inside it is named by size. For example, id 57 at 48px gives
                // ".../57/48_48".
                String localPath = FileUtils.createCacheDir("/Images/", app);
                String imagePath = localPath + String.format("%d", portraitFileId);
                File file = new File(imagePath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                String imageFile = String.format("%s/%d_%d", imagePath, px, px);
                // The disk file is decoded only when the flag says a download completed. The flag
                // is set true only after a downloaded file decodes, so a partial file is never
                // read here.
                if (downloadedPref.getBoolean(cacheKey, false)) {
                    bmp = BitmapUtils.decodeFile(imageFile);
                    if (bmp != null) {
                        holder.ivPortrait.setImageBitmap(bmp);
                        BitmapCache.putBitmap(String.valueOf(portraitFileId), px, px, bmp);
                    }
                }
                // The old bitmap is cleared so a recycled row does not show the previous portrait,
                // and the flag is reset before fetching again.
                if (bmp == null) {
                    holder.ivPortrait.setImageBitmap(null);
                    downloadedPref.edit().putBoolean(cacheKey, false).commit();

                    DeviceToken token = DeviceToken.load();
                    String deviceToken = token == null ? "" : token.deviceToken;
                    BaseMedia portrait = new BaseMedia();
                    // Locale.US keeps the numbers in the query as ASCII digits. The URL goes in
                    // subtitle and the target path in title, and the callback decodes the file at
                    // title.
                    portrait.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), portraitFileId, px, px, deviceToken);
                    portrait.title = imageFile;

                    // Download the portrait in the background and cache it once it decodes
                    final WeakReference<MarketinfoRateItem> weakItem = new WeakReference<>(this);
                    // Weak references keep a pending download from holding the item or holder
                    // alive after the list lets go of them.
                    final WeakReference<ViewHolder>    weakHolder = new WeakReference<>(holder);
                    // Running on the thread pool executor lets several rows download at once.
                    new FileDownloadTask() {
                        protected void onDownloaded(BaseMedia portrait) {
                            if (portrait != null && weakItem.get() != null && weakHolder.get() != null) {
                                // Only a result whose type is 2 is decoded.
                                if (portrait.type == 2) {
                                    Bitmap bmp = BitmapUtils.decodeFile(portrait.title);
                                    if (bmp != null) {
                                        app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(cacheKey, true).commit();

                                        // The holder may have been rebound to another record
                                        // during the download. The bitmap is shown only if the tag
                                        // still points at this item, while the flag and memory
                                        // cache are updated either way.
                                        if (weakHolder.get().ivPortrait.getTag(R.id.iv_portrait) == weakItem.get()) {
                                            weakHolder.get().ivPortrait.setImageBitmap(bmp);
                                        }

                                        BitmapCache.putBitmap(String.valueOf(portraitFileId), px, px, bmp);
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia result) {
                            // AsyncTask runs onPostExecute on the main thread, so the view update
                            // inside onDownloaded happens there.
                            onDownloaded(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{portrait});
                }
            }
        } else {
            // The white backing set here is the one removed when a recycled row later shows a real
            // portrait.
            Bitmap bmp = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bmp);
            holder.ivPortrait.setBackgroundColor(0xFFFFFFFF);
        }

        // app.member must be loaded, and the arrow is hidden on rows the current member created.
        if (data.getIntValue("create_by") == app.member.memberId) {
            holder.flArrow.setVisibility(View.GONE);
        } else {
            holder.flArrow.setVisibility(View.VISIBLE);
        }

        // Height is written straight into the layout params on every bind, overriding the layout's
        // own height.
        holder.itemView.getLayoutParams().height = measureHeight(holder.itemView.getContext());
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public boolean isDraggable(int viewType) {
        // Only view type 1 may be dragged.
        return viewType == 1;
    }
}
