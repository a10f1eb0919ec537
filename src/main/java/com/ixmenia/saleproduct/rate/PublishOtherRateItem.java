/*
 * Renders one row of the sale-product rating screen: the shop's name and portrait, plus two rows
 * of five star buttons for attitude and quality. The rating state lives in the hosting
 * PublishSaleProductRateActivity's rate map, not in the item. A tap writes a level from 1 to 5
 * into that map and repaints its star row, while binding repaints both rows from the same map. The
 * portrait is looked up in BitmapCache first, then in a downloaded file flagged in the
 * "downloaded" shared preferences, and otherwise fetched in the background. When there is no file
 * id, a default image is shown.
 */
package com.ixmenia.saleproduct.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class PublishOtherRateItem extends FlexibleItem<PublishOtherRateItem.ViewHolder> {

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_publish_other_rate_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Holds the row's views and acts as the single click listener for all ten star buttons,
     * telling them apart by view identity.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public ImageView ivPortrait;
        @BindView(R.id.tv_shop_name)
        public TextView tvShopName;
        @BindView(R.id.ib_level21)
        public ImageButton ibLevel21;
        @BindView(R.id.ib_level22)
        public ImageButton ibLevel22;
        @BindView(R.id.ib_level23)
        public ImageButton ibLevel23;
        @BindView(R.id.ib_level24)
        public ImageButton ibLevel24;
        @BindView(R.id.ib_level25)
        public ImageButton ibLevel25;
        @BindView(R.id.ib_level31)
        public ImageButton ibLevel31;
        @BindView(R.id.ib_level32)
        public ImageButton ibLevel32;
        @BindView(R.id.ib_level33)
        public ImageButton ibLevel33;
        @BindView(R.id.ib_level34)
        public ImageButton ibLevel34;
        @BindView(R.id.ib_level35)
        public ImageButton ibLevel35;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Must run before the listener calls below; the button fields are null until
            // ButterKnife fills them.
            ButterKnife.bind(this, view);
            // Only the star buttons get this listener; the portrait and shop name are not wired to
            // onClick.
            ibLevel21.setOnClickListener(this);
            ibLevel22.setOnClickListener(this);
            ibLevel23.setOnClickListener(this);
            ibLevel24.setOnClickListener(this);
            ibLevel25.setOnClickListener(this);
            ibLevel31.setOnClickListener(this);
            ibLevel32.setOnClickListener(this);
            ibLevel33.setOnClickListener(this);
            ibLevel34.setOnClickListener(this);
            ibLevel35.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Assumes the row sits inside PublishSaleProductRateActivity; any other host context
            // makes this cast throw ClassCastException.
            PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)itemView.getContext();
            boolean attitude_changed = false;
            boolean quality_changed = false;
            // ibLevel2N sets attitude to N and ibLevel3N sets quality to N. For example, tapping
            // ibLevel33 stores quality_rate_level = 3 and repaints only the quality row.
            if (view == ibLevel21) {
                activity.rate.put("attitude_rate_level", 1);
                attitude_changed = true;
            } else if (view == ibLevel22) {
                activity.rate.put("attitude_rate_level", 2);
                attitude_changed = true;
            } else if (view == ibLevel23) {
                activity.rate.put("attitude_rate_level", 3);
                attitude_changed = true;
            } else if (view == ibLevel24) {
                activity.rate.put("attitude_rate_level", 4);
                attitude_changed = true;
            } else if (view == ibLevel25) {
                activity.rate.put("attitude_rate_level", 5);
                attitude_changed = true;
            } else if (view == ibLevel31) {
                activity.rate.put("quality_rate_level", 1);
                quality_changed = true;
            } else if (view == ibLevel32) {
                activity.rate.put("quality_rate_level", 2);
                quality_changed = true;
            } else if (view == ibLevel33) {
                activity.rate.put("quality_rate_level", 3);
                quality_changed = true;
            } else if (view == ibLevel34) {
                activity.rate.put("quality_rate_level", 4);
                quality_changed = true;
            } else if (view == ibLevel35) {
                activity.rate.put("quality_rate_level", 5);
                quality_changed = true;
            }
            // At most one flag is true, so only the touched row is repainted. A view that is not
            // one of the ten changes nothing.
            if (attitude_changed) {
                refreshAttitudeStars();
            }
            if (quality_changed) {
                refreshQualityStars();
            }
        }

        /**
         * Star k turns red when the stored level is at least k, otherwise gray. A missing key
         * counts as 0, so all five stars are gray. For example, level 3 gives three red stars and
         * two gray ones; values above 5 show all red.
         */
        public void refreshAttitudeStars() {
            PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)itemView.getContext();
            int attitude_rate_level = 0;
            if (activity.rate.containsKey("attitude_rate_level")) {
                attitude_rate_level = activity.rate.getIntValue("attitude_rate_level");
            }
            ibLevel21.setImageResource(attitude_rate_level >= 1 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel22.setImageResource(attitude_rate_level >= 2 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel23.setImageResource(attitude_rate_level >= 3 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel24.setImageResource(attitude_rate_level >= 4 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel25.setImageResource(attitude_rate_level >= 5 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
        }

        /**
         * Same rule as refreshAttitudeStars, applied to quality_rate_level and the ibLevel3x
         * buttons.
         */
        public void refreshQualityStars() {
            PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)itemView.getContext();
            int quality_rate_level = 0;
            if (activity.rate.containsKey("quality_rate_level")) {
                quality_rate_level = activity.rate.getIntValue("quality_rate_level");
            }
            ibLevel31.setImageResource(quality_rate_level >= 1 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel32.setImageResource(quality_rate_level >= 2 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel33.setImageResource(quality_rate_level >= 3 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel34.setImageResource(quality_rate_level >= 4 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
            ibLevel35.setImageResource(quality_rate_level >= 5 ? R.drawable.rate_star_red : R.drawable.rate_star_gray);
        }
    }

    /**
     * Repaints both star rows from the activity's map, so a recycled holder shows the current
     * rating rather than a previous row's. The shop name comes from the product's member_name.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)holder.itemView.getContext();
        holder.refreshAttitudeStars();
        holder.refreshQualityStars();
        holder.tvShopName.setText(activity.product.getString("member_name"));
        int portrait_file_id = activity.product.getIntValue("portrait_file_id");
        final MyApplication app = (MyApplication)activity.getApplicationContext();
        // An id of 0 or below skips all loading and uses the default portrait in the else branch.
        if (portrait_file_id > 0) {
            // The 20dp size in pixels serves as both width and height of the requested image, and
            // is part of every key and path below.
            int size = DisplayUtils.dpToPx(app, 20.0F);
            // Example: with file id 42 and a size of 60px, key is "42_60_60". It names the
            // completion flag in the "downloaded" preferences, while BitmapCache takes the id and
            // size separately.
            final String key = String.format("%d_%d_%d", portrait_file_id, size, size);
            Bitmap bm = BitmapCache.getBitmap(String.valueOf(portrait_file_id), size, size);
            if (bm != null) {
                holder.ivPortrait.setImageBitmap(bm);
            } else {
                // Not in memory: use the downloaded file if it is marked complete, else fetch it
                SharedPreferences downloaded = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                String themed_dir = FileUtils.createCacheDir("/Images/", app);
                // The id is appended straight to the cache directory path, and the image file
                // inside it is named "<size>_<size>". mkdirs makes sure that directory exists
                // before the download writes there.
                String portrait_file_dir = String.format("%s%d", themed_dir, portrait_file_id);
                File f = new File(portrait_file_dir);
                if (!f.exists()) {
                    f.mkdirs();
                }
                String avatar_url = String.format("%s/%d_%d", portrait_file_dir, size, size);
                // The flag is true only after an earlier download decoded successfully. If the
                // file no longer decodes, bm stays null and a fresh download follows.
                if (downloaded.getBoolean(key, false)) {
                    bm = BitmapUtils.decodeFile(avatar_url);
                    if (bm != null) {
                        holder.ivPortrait.setImageBitmap(bm);
                        BitmapCache.putBitmap(String.valueOf(portrait_file_id), size, size, bm);
                    }
                }
                if (bm == null) {
                    // The flag is cleared before downloading, so a partial or failed file is not
                    // trusted on a later bind; only a successful decode in onPostExecute sets it
                    // back to true.
                    downloaded.edit().putBoolean(key, false).commit();
                    DeviceToken dt = DeviceToken.load();
                    // Without a stored DeviceToken, the request still carries device_token as an
                    // empty value.
                    String device_token = "";
                    if (dt != null) {
                        device_token = dt.deviceToken;
                    }
                    FileDownloadTask task;
                    BaseMedia portrait = new BaseMedia();
                    // subtitle holds the request URL and title holds the local target path, which
                    // onPostExecute decodes as oh.title. Locale.US keeps the numbers in ASCII
                    // digits.
                    portrait.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), portrait_file_id, size, size, device_token);
                    portrait.title = avatar_url;
                    // Weak references let the item and holder be collected while the download
                    // runs; the callback then returns without touching any view.
                    final WeakReference<PublishOtherRateItem> itemRef = new WeakReference<>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                    final int portrait_file_id_1 = portrait_file_id;
                    final int size_1 = size;
                    task = new FileDownloadTask() {
                        @Override
                        protected void onPostExecute(BaseMedia oh) {
                            if (oh == null) {
                                return;
                            }
                            if (itemRef.get() == null) {
                                return;
                            }
                            if (holderRef.get() == null) {
                                return;
                            }
                            // Only a result whose type is 2 is decoded; any other type leaves the
                            // portrait and flag unchanged.
                            if (oh.type == 2) {
                                Bitmap bm = BitmapUtils.decodeFile(oh.title);
                                if (bm != null) {
                                    // The flag is set only after the file decodes, so the next
                                    // bind can read it from disk instead of downloading again.
                                    app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
                                    holderRef.get().ivPortrait.setImageBitmap(bm);
                                    BitmapCache.putBitmap(String.valueOf(portrait_file_id_1), size_1, size_1, bm);
                                }
                            }
                        }
                    };
                    // Starts the download on FileDownloadTask.THREAD_POOL_EXECUTOR; the result
                    // arrives in onPostExecute above.
                    task.executeOnExecutor(FileDownloadTask.THREAD_POOL_EXECUTOR, portrait);
                }
            }
        } else {
            // Fallback when there is no portrait file. The white background is set only here, not
            // on the loaded-image paths.
            Bitmap bm = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bm);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }
    }

}
