/*
 * Shows a product's newest rating as one fixed-height row: the rate count in the title, the
 * rater's name, the rating text and a portrait. A button in the row switches the product detail
 * screen to another tab. All data comes from the ProductDetailFragment held weakly in dataRef,
 * which supplies the product for the count and latestRate for the rest. The portrait is looked up
 * first in an in-memory bitmap cache, then in a file on disk that shared preferences mark as
 * complete, and only then downloaded in the background. A disk hit or a finished download puts the
 * bitmap into the memory cache.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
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
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class LatestProductRateItem extends FlexibleItem {
    /**
     * Weak, so the list item does not keep the detail fragment reachable. Every bind and height
     * calculation reads through it.
     */
    private WeakReference<ProductDetailFragment> dataRef;

    public LatestProductRateItem(ProductDetailFragment data) {
        super();
        dataRef = new WeakReference<>(data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_latest_rate_item;
    }

    /**
     * Row height is a fixed 110dp plus the latest rating's text, measured at 12sp across the
     * screen width minus 16dp. Example: at 3x density the fixed part is 330px.
     */
    public int calculateHeight(Context context) {
        String content = JsonUtils.getString(dataRef.get().latestRate, "content", "");
        int dp75 = DisplayUtils.dpToPx(context, 110f);
        int textHeight = DisplayUtils.measureTextHeight(
                content,
                DisplayUtils.spToPx(context, 12),
                context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(context, 16f),
                0);
        return dp75 + textHeight;
    }

    public ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
        return new ViewHolder(this, itemView, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) viewHolder, position, payloads);

    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder viewHolder, int position, List payloads) {
        int rateCount = dataRef.get().product.getIntValue("rate_count");
        viewHolder.tvTitle.setText(String.format("货源点评(%d)", rateCount));

        viewHolder.tvName.setText(dataRef.get().latestRate.getString("member_name"));
        String content = JsonUtils.getString(dataRef.get().latestRate, "content", "");
        viewHolder.tvContent.setText(content);

        int portraitFileId = dataRef.get().latestRate.getIntValue("portrait_file_id");

        final MyApplication app = (MyApplication)viewHolder.itemView.getContext().getApplicationContext();
        // A portrait id of 0 or below means there is no uploaded portrait, so the bundled default
        // image is shown on a white background.
        if (portraitFileId > 0) {
            final int size = DisplayUtils.dpToPx(app, 24f);
            // Key for the on-disk flag. For example, id 57 at 3x density (24dp = 72px) gives
            // "57_72_72". The memory cache is keyed by the id string and size instead.
            final String cacheKey = String.format("%d_%d_%d", portraitFileId, size, size);
            final Bitmap cacheImage = BitmapCache.getBitmap(String.valueOf(portraitFileId), size, size);
            if (cacheImage != null) {
                viewHolder.ivPortrait.setImageBitmap(cacheImage);
            } else {
                final int portraitFileId2 = portraitFileId;
                final SharedPreferences pref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                String dirPrefix = FileUtils.createCacheDir("/Images/", app);
                // The portrait's folder is the cache-directory prefix followed by the id, created
                // if absent. The file inside is named by size, e.g. .../Images/57/72_72.
                final String mediaTitle = dirPrefix + String.format("%d", portraitFileId);
                File dir = new File(mediaTitle);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final String mediaTitle2 = String.format("%s/%d_%d", mediaTitle, size, size);
                Bitmap sdImage = null;
                // The file is decoded only when the flag for this key was set by a finished
                // download that decoded successfully.
                if (pref.getBoolean(cacheKey, false)) {
                    sdImage = BitmapUtils.decodeFile(mediaTitle2);
                    if (sdImage != null) {
                        viewHolder.ivPortrait.setImageBitmap(sdImage);
                        BitmapCache.putBitmap(String.valueOf(portraitFileId), size, size, sdImage);
                    }
                }
                if (sdImage == null) {
                    // Reaching here means there was no flag or the file could not be decoded. The
                    // flag is cleared before a new download, which sets it again only on success.
                    pref.edit().putBoolean(cacheKey, false).commit();
                    DeviceToken token = DeviceToken.load();

                    BaseMedia media = new BaseMedia();
                    // The URL asks the API for the file resized to size x size, along with the
                    // stored device token, or an empty token when none is saved.
                    media.subtitle = String.format(
                            "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),
                            portraitFileId,
                            size, size,
                            token == null ? "" : token.deviceToken);
                    // The download target path, which the callback decodes when the task
                    // completes.
                    media.title = mediaTitle2;

                    // Weak references let the item and holder be collected while the download
                    // runs, in which case the callback does nothing.
                    final WeakReference<LatestProductRateItem> itemRef = new WeakReference<>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<>(viewHolder);
                    FileDownloadTask task = new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            if (media == null || itemRef.get() == null || holderRef.get() == null) {
                                return;
                            }
                            // 2: the download finished
                            if (media.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if (bitmap != null) {
                                    app.getSharedPreferences("downloaded", Context.MODE_PRIVATE)
                                            .edit()
                                            .putBoolean(cacheKey, true)
                                            .commit();
                                    holderRef.get().ivPortrait.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(portraitFileId2), size, size, bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            download(o);
                        }
                    };
                    // The thread pool executor lets several portraits download in parallel instead
                    // of queueing on AsyncTask's serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }
            }

        }
        else {
            Bitmap defaultPortraitImage = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            viewHolder.ivPortrait.setImageBitmap(defaultPortraitImage);
            viewHolder.ivPortrait.setBackgroundColor(Color.WHITE);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;

        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.tv_name)
        public TextView tvName;

        @BindView(R.id.tv_content)
        public TextView tvContent;

        @BindView(R.id.btn_all_rates)
        public Button btnAllRates;

        public ViewHolder(LatestProductRateItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // Height is fixed once, when the holder is created, from the rating text current at
            // that moment.
            itemView.getLayoutParams().height = item.calculateHeight(itemView.getContext());

            int radius = DisplayUtils.dpToPx(itemView.getContext(), 4f);
            int strokeColor = ContextCompat.getColor(itemView.getContext(), R.color.main_divider_light);
            // The normal and pressed backgrounds share a 4dp radius and a stroke width of 1 in the
            // divider colour. Only the pressed one has a translucent fill.
            GradientDrawable normalRect = DrawableUtils.createStrokedRect(radius, 0, 1, strokeColor);
            GradientDrawable pressedRect = DrawableUtils.createStrokedRect(radius,
                    ContextCompat.getColor(itemView.getContext(), R.color.material_translucent_black_200), 1, strokeColor);
            btnAllRates.setOnClickListener(this);
            btnAllRates.setBackground(DrawableUtils.createStateList(normalRect, pressedRect));
        }

        @Override
        public void onClick(View view) {
            if (view == btnAllRates) {
                Activity activity = (Activity) view.getContext();
                MyApplication app = (MyApplication) activity.getApplicationContext();
                NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
                FragmentManager fragmentManager = navigationFragment.getCurrentManager();
                // The last entry of fragmentStack is the top of the navigation stack, and its tag
                // finds that fragment in the current manager.
                String fragmentTag = navigationFragment.fragmentStack.get(navigationFragment.fragmentStack.size() - 1).tag;
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
                // Only a ProductDetailFragment2 on top reacts, by switching to tab 1 and animating
                // its splitter. Otherwise the click does nothing.
                if (fragment != null && fragment instanceof ProductDetailFragment2) {
                    ProductDetailFragment2 detailFragment = (ProductDetailFragment2)fragment;
                    detailFragment.showTab(1);
                    detailFragment.animateSplitter();
                }
            }
            else {
                super.onClick(view);
            }
        }
    }
}
