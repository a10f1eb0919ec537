/*
 * Draws the header row of a shop's honour list inside a FlexibleAdapter: shop name, portrait,
 * collection state and three score rows, each compared with its average. Every bind reads the
 * member data again from the owning fragment through a weak reference. The portrait is looked up
 * in three steps: the in-memory BitmapCache, then a file on disk guarded by a flag in the
 * "downloaded" preferences, and last an async FileDownloadTask that stores the file, sets the flag
 * and fills the memory cache. The nested ViewHolder binds the views, styles the collection button,
 * sizes the header image to the screen width and keeps clicks on the collection button away from
 * the base click handling.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ShopHonourHeaderItem extends com.solbetec.flexibleadapter.items.FlexibleItem {

    /**
     * The fragment is held weakly, so this item does not keep it alive; binding assumes it is
     * still reachable and attached to an activity.
     */
    private WeakReference<ShopHonourFragment> ownerRef;

    public ShopHonourHeaderItem(ShopHonourFragment owner){
        ownerRef = new WeakReference<ShopHonourFragment>(owner);
    }

    @Override
    public int getLayoutId() {
        return R.layout.shop_honour_header_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Adapter entry point; it casts the generic holder to this item's ViewHolder, which is safe
     * because createViewHolder builds that type.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, final ViewHolder holder, int position, List payloads) {
        // Uses the shop name when it is non-null and non-empty; otherwise the text is built by
        // formatting the member's name into a fixed pattern.
        if (ownerRef.get().member.shopName != null && ownerRef.get().member.shopName.length() > 0) {
            holder.tvShopName.setText(ownerRef.get().member.shopName);
        }
        else {
            holder.tvShopName.setText(String.format("%s的店铺", ownerRef.get().member.name));
        }

        // The application context serves as the context for preferences, cache folders, dp
        // conversion and the API base URL, and the download callback captures it.
        final MyApplication app = (MyApplication)ownerRef.get().getActivity().getApplicationContext();
        if (ownerRef.get().member.portraitFileId > 0) {
            // The portrait is requested as a 66dp square in pixels. For example, at density 3.0
            // that is 198px, which gives the flag key "42_198_198" for portrait file 42.
            final int size = DisplayUtils.dpToPx(app, 66);
            final String key = String.format("%d_%d_%d", ownerRef.get().member.portraitFileId, size, size);
            // The memory cache is keyed by the file id as a string plus the requested width and
            // height, so other sizes of the same file are cached separately.
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(ownerRef.get().member.portraitFileId), size, size);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            }
            else {
                // The "downloaded" preferences hold one boolean per key, and it is true only after
                // a downloaded file decoded successfully.
                SharedPreferences sharedPreferences = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // Files are stored as <cache>/Images/<fileId>/<w>_<h>, and the folder is created
                // ahead of time so the download has somewhere to write.
                String base = FileUtils.createCacheDir("/Images/", app) + String.format("%d", ownerRef.get().member.portraitFileId);
                File dir = new File(base);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String file = String.format("%s/%d_%d", base, size, size);
                // The file on disk is trusted only when the flag is set; a partial file from a
                // failed download therefore is never decoded.
                if (sharedPreferences.getBoolean(key, false)) {
                    bitmap = BitmapUtils.decodeFile(file);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(ownerRef.get().member.portraitFileId), size, size, bitmap);
                    }
                }

                // Reached on a flag that is missing or false, and also on a flag that is true when
                // the file fails to decode; the flag is reset first so that a stale file is not
                // used later if this download fails.
                if (bitmap == null) {
                    sharedPreferences.edit().putBoolean(key, false).commit();

                    // With no stored device token, the request is still sent, but with an empty
                    // device_token value.
                    DeviceToken deviceToken = DeviceToken.load();
                    String token = deviceToken == null ? "" : deviceToken.deviceToken;
                    BaseMedia media = new BaseMedia();
                    // Locale.US keeps the numbers in ASCII digits whatever the device locale; for
                    // file 42 at 198px the query carries f=42&w=198&h=198.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),
                            ownerRef.get().member.portraitFileId,
                            size, size,
                            token
                    );
                    // The task takes the source URL in subtitle and the destination path in title;
                    // the callback decodes newVal.title.
                    media.title = file;
                    // Weak references let the item and the holder be collected while the download
                    // runs; the callback then does nothing.
                    final WeakReference<ShopHonourHeaderItem> selfRef = new WeakReference<ShopHonourHeaderItem>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<ViewHolder>(holder);
                    new FileDownloadTask() {
                            protected void onDownloaded(BaseMedia newVal) {
                                if (newVal == null || selfRef.get() == null || holderRef.get() == null) {
                                    return;
                                }
                                // The bitmap is decoded and shown only when the returned media has
                                // type 2.
                                if (newVal.type == 2) {
                                    Bitmap bmp = BitmapUtils.decodeFile(newVal.title);
                                    if (bmp != null) {
                                        // The flag is set only after a successful decode, so a
                                        // later bind can load this file from disk instead of
                                        // downloading it again.
                                        app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
                                        holderRef.get().ivPortrait.setImageBitmap(bmp);
                                        BitmapCache.putBitmap(String.valueOf(ownerRef.get().member.portraitFileId), size, size, bmp);
                                    }
                                }
                            }
                            // AsyncTask delivers onPostExecute on the main thread, so the
                            // ImageView can be updated here.
                            @Override
                            protected void onPostExecute(BaseMedia newVal) {
                                onDownloaded(newVal);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }
            }
        }
        else {
            // Members without a positive portrait file id get the bundled default portrait on a
            // white background, and no download is started.
            Bitmap bmp = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bmp);
            holder.ivPortrait.setBackgroundColor(0xFFFFFFFF);
        }

        // The star icon and the label text follow idolFlag: the full star when it is set, the
        // empty star when it is not.
        if (ownerRef.get().member.idolFlag) {
            holder.ivCollection.setImageResource(R.drawable.rate_star_full);
            holder.tvCollection.setText("已收藏");
        }
        else {
            holder.ivCollection.setImageResource(R.drawable.rate_star_empty);
            holder.tvCollection.setText("收藏");
        }

        // Builds three colour sets, red, green and dark grey, each with a small (2dp corner) and a
        // large (9dp corner) rounded background, and shares them across the three score rows.
        Activity activity = ownerRef.get().getActivity();
        int red = ContextCompat.getColor(ownerRef.get().getActivity(), R.color.material_color_red_500);
        ShapeDrawable sdValueHighSmall = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(activity, 2), red);
        ShapeDrawable sdValueHighLarge = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(activity, 9), red);
        int green = ContextCompat.getColor(ownerRef.get().getActivity(), R.color.material_color_green_500);
        ShapeDrawable sdValueLowSmall = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(activity, 2), green);
        ShapeDrawable sdValueLowLarge = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(activity, 9), green);
        ShapeDrawable sdValueCloseSmall = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(activity, 2), Color.DKGRAY);
        ShapeDrawable sdValueCloseLarge = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(activity, 9), Color.DKGRAY);

        // The quality level alone decides this: below 1, all three rows show "--" with grey
        // styling and the equal-to-average text.
        if (ownerRef.get().member.qualityRateLevel < 1) {
            holder.tvPoints1.setText("--");
            holder.tvPoints1.setTextColor(Color.DKGRAY);
            holder.tvLevel1.setText("--");
            holder.tvLevel1.setBackground(sdValueCloseSmall);
            holder.levelView1.setText("--");
            holder.levelView1.setBackground(sdValueCloseLarge);
            holder.tvLevelDetail1.setText("与行业持平");
            holder.tvPoints2.setText("--");
            holder.tvPoints2.setTextColor(Color.DKGRAY);
            holder.tvLevel2.setText("--");
            holder.tvLevel2.setBackground(sdValueCloseSmall);
            holder.levelView2.setText("--");
            holder.levelView2.setBackground(sdValueCloseLarge);
            holder.tvLevelDetail2.setText("与行业持平");
            holder.tvPoints3.setText("--");
            holder.tvPoints3.setTextColor(Color.DKGRAY);
            holder.tvLevel3.setText("--");
            holder.tvLevel3.setBackground(sdValueCloseSmall);
            holder.levelView3.setText("--");
            holder.levelView3.setBackground(sdValueCloseLarge);
            holder.tvLevelDetail3.setText("与行业持平");
        }
        else {
            float val;

            // The gap is given as a percentage of the average. For example, truth 4.8 and average
            // 4.0 give |0.8| / 4.0 * 100 = 20.0, shown with one decimal.
            val = 100 * (Math.abs(ownerRef.get().member.truthRateLevel - ownerRef.get().member.avgTruthRateLevel) / ownerRef.get().member.avgTruthRateLevel);
            holder.tvPoints1.setText(String.format("%.1f", ownerRef.get().member.truthRateLevel));
            // Above the average the row shows red with an up arrow, below it green with a down
            // arrow, and on an exact float match grey with "--".
            if (ownerRef.get().member.truthRateLevel > ownerRef.get().member.avgTruthRateLevel) {
                holder.tvPoints1.setTextColor(red);
                holder.tvLevel1.setText("高");
                holder.tvLevel1.setBackground(sdValueHighSmall);
                holder.levelView1.setText("↑");
                holder.levelView1.setBackground(sdValueHighLarge);
                holder.tvLevelDetail1.setText(String.format("高于行业%.1f%%", val));
            }
            else if (ownerRef.get().member.truthRateLevel < ownerRef.get().member.avgTruthRateLevel) {
                holder.tvPoints1.setTextColor(green);
                holder.tvLevel1.setText("低");
                holder.tvLevel1.setBackground(sdValueLowSmall);
                holder.levelView1.setText("↓");
                holder.levelView1.setBackground(sdValueLowLarge);
                holder.tvLevelDetail1.setText(String.format("低于行业%.1f%%", val));
            }
            else {
                holder.tvPoints1.setTextColor(Color.DKGRAY);
                holder.tvLevel1.setText("平");
                holder.tvLevel1.setBackground(sdValueCloseSmall);
                holder.levelView1.setText("--");
                holder.levelView1.setBackground(sdValueCloseLarge);
                holder.tvLevelDetail1.setText("与行业持平");
            }

            // The attitude row uses the same scheme as the truth row, against its own average.
            val = 100 * (Math.abs(ownerRef.get().member.attitudeRateLevel - ownerRef.get().member.avgAttitudeRateLevel) / ownerRef.get().member.avgAttitudeRateLevel);
            holder.tvPoints2.setText(String.format("%.1f", ownerRef.get().member.attitudeRateLevel));
            if (ownerRef.get().member.attitudeRateLevel > ownerRef.get().member.avgAttitudeRateLevel) {
                holder.tvPoints2.setTextColor(red);
                holder.tvLevel2.setText("高");
                holder.tvLevel2.setBackground(sdValueHighSmall);
                holder.levelView2.setText("↑");
                holder.levelView2.setBackground(sdValueHighLarge);
                holder.tvLevelDetail2.setText(String.format("高于行业%.1f%%", val));
            }
            else if (ownerRef.get().member.attitudeRateLevel < ownerRef.get().member.avgAttitudeRateLevel) {
                holder.tvPoints2.setTextColor(green);
                holder.tvLevel2.setText("低");
                holder.tvLevel2.setBackground(sdValueLowSmall);
                holder.levelView2.setText("↓");
                holder.levelView2.setBackground(sdValueLowLarge);
                holder.tvLevelDetail2.setText(String.format("低于行业%.1f%%", val));
            }
            else {
                holder.tvPoints2.setTextColor(Color.DKGRAY);
                holder.tvLevel2.setText("平");
                holder.tvLevel2.setBackground(sdValueCloseSmall);
                holder.levelView2.setText("--");
                holder.levelView2.setBackground(sdValueCloseLarge);
                holder.tvLevelDetail2.setText("与行业持平");
            }

            // The quality row uses the same scheme, against the quality average.
            val = 100 * (Math.abs(ownerRef.get().member.qualityRateLevel - ownerRef.get().member.avgQualityRateLevel) / ownerRef.get().member.avgQualityRateLevel);
            holder.tvPoints3.setText(String.format("%.1f", ownerRef.get().member.qualityRateLevel));
            if (ownerRef.get().member.qualityRateLevel > ownerRef.get().member.avgQualityRateLevel) {
                holder.tvPoints3.setTextColor(red);
                holder.tvLevel3.setText("高");
                holder.tvLevel3.setBackground(sdValueHighSmall);
                holder.levelView3.setText("↑");
                holder.levelView3.setBackground(sdValueHighLarge);
                holder.tvLevelDetail3.setText(String.format("高于行业%.1f%%", val));
            }
            else if (ownerRef.get().member.qualityRateLevel < ownerRef.get().member.avgQualityRateLevel) {
                holder.tvPoints3.setTextColor(green);
                holder.tvLevel3.setText("低");
                holder.tvLevel3.setBackground(sdValueLowSmall);
                holder.levelView3.setText("↓");
                holder.levelView3.setBackground(sdValueLowLarge);
                holder.tvLevelDetail3.setText(String.format("低于行业%.1f%%", val));
            }
            else {
                holder.tvPoints3.setTextColor(Color.DKGRAY);
                holder.tvLevel3.setText("平");
                holder.tvLevel3.setBackground(sdValueCloseSmall);
                holder.levelView3.setText("--");
                holder.levelView3.setBackground(sdValueCloseLarge);
                holder.tvLevelDetail3.setText("与行业持平");
            }
        }
    }

    /**
     * Holds the header views. Its constructor also styles the collection button and sets the
     * header heights from the screen width.
     */
    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_header)
        public ImageView ivHeader;
        @BindView(R.id.iv_portrait)
        public ImageView ivPortrait;
        @BindView(R.id.tv_shop_name)
        public TextView tvShopName;
        @BindView(R.id.ll_collection)
        public LinearLayout llCollection;
        @BindView(R.id.iv_collection)
        public ImageView ivCollection;
        @BindView(R.id.tv_collection)
        public TextView tvCollection;
        @BindView(R.id.tv_points1)
        public TextView tvPoints1;
        @BindView(R.id.tv_level1)
        public TextView tvLevel1;
        @BindView(R.id.level_view1)
        public TextView levelView1;
        @BindView(R.id.tv_level_detail1)
        public TextView tvLevelDetail1;
        @BindView(R.id.tv_points2)
        public TextView tvPoints2;
        @BindView(R.id.tv_level2)
        public TextView tvLevel2;
        @BindView(R.id.level_view2)
        public TextView levelView2;
        @BindView(R.id.tv_level_detail2)
        public TextView tvLevelDetail2;
        @BindView(R.id.tv_points3)
        public TextView tvPoints3;
        @BindView(R.id.tv_level3)
        public TextView tvLevel3;
        @BindView(R.id.level_view3)
        public TextView levelView3;
        @BindView(R.id.tv_level_detail3)
        public TextView tvLevelDetail3;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Binding has to come first, because every field used below is null until ButterKnife
            // fills it.
            ButterKnife.bind(this, view);

            Context ctx = itemView.getContext();
            // Both backgrounds use a 4dp corner and a 1px grey stroke; one is transparent and the
            // other has a translucent black fill, and createStateList combines them for the
            // button's states.
            GradientDrawable gdRed = DrawableUtils.createStrokedRect(DisplayUtils.dpToPx(ctx, 4), 0, 1, Color.GRAY);
            GradientDrawable gdRedTranslucent = DrawableUtils.createStrokedRect(DisplayUtils.dpToPx(ctx, 4), ContextCompat.getColor(ctx, R.color.material_translucent_black_400), 1, Color.GRAY);
            llCollection.setBackground(DrawableUtils.createStateList(gdRed, gdRedTranslucent));
            // The holder itself is the listener, so clicks on the button reach onClick below.
            llCollection.setOnClickListener(this);

            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            // The header keeps a 180:375 ratio to the screen width, rounded to the nearest pixel.
            // For example, a 1080px-wide screen gives 1080 * 180 / 375 = 518.4, plus 0.5 is 518.9,
            // and the int cast leaves 518.
            int width = (int)(metrics.widthPixels * 180f / 375f + 0.5f);
            ivHeader.getLayoutParams().height = width;
            ViewGroup.LayoutParams params = ((RelativeLayout)ivHeader.getParent()).getLayoutParams();
            // The parent RelativeLayout gets the header height plus 198dp; at density 3.0 that
            // would be 518 + 594 = 1112px.
            params.height = ivHeader.getLayoutParams().height + DisplayUtils.dpToPx(ctx, 198);
        }

        /**
         * Clicks on the collection button stop here and do not reach the base class; every other
         * view is handed to FlexibleViewHolder's click handling.
         */
        @Override
        public void onClick(View view) { // Overrode OnClick event
            if (view != llCollection) {
                super.onClick(view);
            }
        }
    }
}
