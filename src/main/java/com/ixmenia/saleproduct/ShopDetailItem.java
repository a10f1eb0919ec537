/*
 * Renders one shop summary row in a FlexibleAdapter list: the shop name, the product, trade lead
 * and follower counts, three ratings compared with their averages, and the shop portrait. Every
 * bind reads the product JSON and the CompanyProfile memberLoader from the ProductDetailFragment
 * behind a weak reference. The portrait comes from the in-memory BitmapCache, else from a cached
 * file flagged in the "downloaded" preferences, else from a FileDownloadTask. The ViewHolder
 * handles two buttons itself and pushes a member detail or shop search fragment through the
 * activity's NavigationFragment.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.shop.MemberDetailFragment;
import com.ixmenia.shop.ShopSearchFragment2;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ShopDetailItem extends FlexibleItem<ShopDetailItem.ViewHolder> {
    /**
     * Weak, so this item does not keep the fragment alive. Both bindViewHolder and onClick call
     * get() on it and read the fragment's fields directly.
     */
    private WeakReference<ProductDetailFragment> dataRef;

    public ShopDetailItem(ProductDetailFragment data) {
        dataRef = new WeakReference<>(data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_shop_detail_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        JSONObject data = this.dataRef.get().product;
        CompanyProfile memberLoader = this.dataRef.get().memberLoader;

        // When the profile's shop name is null or empty, the member_name from the product JSON is
        // put into the "%s的店铺" pattern instead.
        if (memberLoader.shopName != null && memberLoader.shopName.length() > 0) {
            holder.tvShopName.setText(memberLoader.shopName);
        } else {
            holder.tvShopName.setText(String.format("%s的店铺", data.getString("member_name")));
        }

        // Counts of 10000 or more are shown in units of ten thousand, with one decimal and the 万
        // suffix: 12345 becomes 1.2345 and then "1.2万", while 9999 stays "9999". The float cast
        // keeps the fraction, and format uses the default locale for the decimal sign. The same
        // rule repeats for trade leads and followers.
        if (memberLoader.productCount >= 10000) {
            holder.tvProduct.setText(String.format("%.1f万", (float) memberLoader.productCount / 10000));
        } else {
            holder.tvProduct.setText("" + memberLoader.productCount);
        }

        if (memberLoader.tradeleadCount >= 10000) {
            holder.tvTradelead.setText(String.format("%.1f万", (float) memberLoader.tradeleadCount / 10000));
        } else {
            holder.tvTradelead.setText("" + memberLoader.tradeleadCount);
        }

        if (memberLoader.followerCount >= 10000) {
            holder.tvFollowers.setText(String.format("%.1f万", (float) memberLoader.followerCount / 10000));
        } else {
            holder.tvFollowers.setText("" + memberLoader.followerCount);
        }

        // Three stroked rectangles with a 2dp corner radius, a transparent fill and a stroke width
        // of 1: red for above average, green for below, dark gray for equal. They are built fresh
        // on each bind and shared by the three rating rows.
        Context context = holder.itemView.getContext();
        int redRingLineColor = ContextCompat.getColor(this.dataRef.get().getActivity(), R.color.material_color_red_500);
        GradientDrawable highBackground = DrawableUtils.createStrokedRect(DisplayUtils.dpToPx(context, 2), Color.TRANSPARENT, 1, redRingLineColor);
        int greenRingLineColor = ContextCompat.getColor(this.dataRef.get().getActivity(), R.color.material_color_green_500);
        GradientDrawable lowBackground = DrawableUtils.createStrokedRect(DisplayUtils.dpToPx(context, 2), Color.TRANSPARENT, 1, greenRingLineColor);
        GradientDrawable mediumBackground = DrawableUtils.createStrokedRect(DisplayUtils.dpToPx(context, 2), Color.TRANSPARENT, 1, Color.DKGRAY);
        // If qualityRateLevel is below 1.0, all three ratings are hidden, truth and attitude
        // included. Each shows "--" in dark gray with no background. onClick applies the same 1.0
        // threshold to the category button. Both branches set text, color and background on every
        // rating view, so a reused holder keeps none from an earlier row.
        if (memberLoader.qualityRateLevel < 1.0f) {
            holder.tvTruthLevel.setText("--");
            holder.tvTruthLevel.setTextColor(Color.DKGRAY);
            holder.tvTruthStatus.setText("--");
            holder.tvTruthStatus.setTextColor(Color.DKGRAY);
            holder.tvTruthStatus.setBackground(null);

            holder.tvAttitudeLevel.setText("--");
            holder.tvAttitudeLevel.setTextColor(Color.DKGRAY);
            holder.tvAttitudeStatus.setText("--");
            holder.tvAttitudeStatus.setTextColor(Color.DKGRAY);
            holder.tvAttitudeStatus.setBackground(null);

            holder.tvQualityLevel.setText("--");
            holder.tvQualityLevel.setTextColor(Color.DKGRAY);
            holder.tvQualityStatus.setText("--");
            holder.tvQualityStatus.setTextColor(Color.DKGRAY);
            holder.tvQualityStatus.setBackground(null);
        } else {
            // Each rating shows one decimal and is compared with its average using exact float
            // comparison. For example, 4.8 against an average of 4.6 gives red "高", 4.5 gives
            // green "低", and only an identical value gives gray "平". The attitude and quality rows
            // repeat this pattern.
            holder.tvTruthLevel.setText(String.format("%.1f", memberLoader.truthRateLevel));
            if (memberLoader.truthRateLevel > memberLoader.avgTruthRateLevel) {
                holder.tvTruthLevel.setTextColor(redRingLineColor);
                holder.tvTruthStatus.setText("高");
                holder.tvTruthStatus.setTextColor(redRingLineColor);
                holder.tvTruthStatus.setBackground(highBackground);
            } else if (memberLoader.truthRateLevel < memberLoader.avgTruthRateLevel) {
                holder.tvTruthLevel.setTextColor(greenRingLineColor);
                holder.tvTruthStatus.setText("低");
                holder.tvTruthStatus.setTextColor(greenRingLineColor);
                holder.tvTruthStatus.setBackground(lowBackground);
            } else {
                holder.tvTruthLevel.setTextColor(Color.DKGRAY);
                holder.tvTruthStatus.setText("平");
                holder.tvTruthStatus.setTextColor(Color.DKGRAY);
                holder.tvTruthStatus.setBackground(mediumBackground);
            }

            holder.tvAttitudeLevel.setText(String.format("%.1f", memberLoader.attitudeRateLevel));
            if (memberLoader.attitudeRateLevel > memberLoader.avgAttitudeRateLevel) {
                holder.tvAttitudeLevel.setTextColor(redRingLineColor);
                holder.tvAttitudeStatus.setText("高");
                holder.tvAttitudeStatus.setTextColor(redRingLineColor);
                holder.tvAttitudeStatus.setBackground(highBackground);
            } else if (memberLoader.attitudeRateLevel < memberLoader.avgAttitudeRateLevel) {
                holder.tvAttitudeLevel.setTextColor(greenRingLineColor);
                holder.tvAttitudeStatus.setText("低");
                holder.tvAttitudeStatus.setTextColor(greenRingLineColor);
                holder.tvAttitudeStatus.setBackground(lowBackground);
            } else {
                holder.tvAttitudeLevel.setTextColor(Color.DKGRAY);
                holder.tvAttitudeStatus.setText("平");
                holder.tvAttitudeStatus.setTextColor(Color.DKGRAY);
                holder.tvAttitudeStatus.setBackground(mediumBackground);
            }

            holder.tvQualityLevel.setText(String.format("%.1f", memberLoader.qualityRateLevel));
            if (memberLoader.qualityRateLevel > memberLoader.avgQualityRateLevel) {
                holder.tvQualityLevel.setTextColor(redRingLineColor);
                holder.tvQualityStatus.setText("高");
                holder.tvQualityStatus.setTextColor(redRingLineColor);
                holder.tvQualityStatus.setBackground(highBackground);
            } else if (memberLoader.qualityRateLevel < memberLoader.avgQualityRateLevel) {
                holder.tvQualityLevel.setTextColor(greenRingLineColor);
                holder.tvQualityStatus.setText("低");
                holder.tvQualityStatus.setTextColor(greenRingLineColor);
                holder.tvQualityStatus.setBackground(lowBackground);
            } else {
                holder.tvQualityLevel.setTextColor(Color.DKGRAY);
                holder.tvQualityStatus.setText("平");
                holder.tvQualityStatus.setTextColor(Color.DKGRAY);
                holder.tvQualityStatus.setBackground(mediumBackground);
            }
        }

        // fastjson's getIntValue yields 0 for a missing key, so a missing or non-positive id takes
        // the placeholder branch.
        int portraitId = data.getIntValue("portrait_file_id");
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (portraitId > 0) {
            int portraitWidth = DisplayUtils.dpToPx(app, 48), portraitHeight = DisplayUtils.dpToPx(app, 48);
            // If dpToPx gives 96 for 48dp, id 57 yields the key "57_96_96". That string names the
            // preferences flag, and BitmapCache is keyed by the same id and size.
            final String downloadedKey = String.format("%d_%d_%d", portraitId, portraitWidth, portraitHeight);

            Bitmap portrait = null;
            portrait = BitmapCache.getBitmap(String.valueOf(portraitId), portraitWidth, portraitHeight);
            if (portrait != null) {
                holder.ivPortrait.setImageBitmap(portrait);
            } else {
                // The second tier is used on a memory miss. A true flag under downloadedKey means
                // a finished file exists at cacheDir + "/w_h", for example ".../57/96_96". The
                // directory is created first so the download has a place to write.
                final SharedPreferences prefs = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                String rootDir = FileUtils.createCacheDir("/Images/", app);
                String cacheDir = rootDir + String.format("%d", portraitId);
                File dir = new File(cacheDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String cacheFile = String.format("%s/%d_%d", cacheDir, portraitWidth, portraitHeight);
                if (prefs.getBoolean(downloadedKey, false)) {
                    portrait = BitmapUtils.decodeFile(cacheFile);
                    if (portrait != null) {
                        holder.ivPortrait.setImageBitmap(portrait);
                        BitmapCache.putBitmap(String.valueOf(portraitId), portraitWidth, portraitHeight, portrait);
                    }
                }
                // Reached when no flag is set or the flagged file fails to decode. The flag is
                // cleared first so that it becomes true again only after the callback decodes a
                // completed download.
                if (portrait == null) {
                    prefs.edit().putBoolean(downloadedKey, false).commit();
                    DeviceToken deviceToken = DeviceToken.load();
                    // With no stored device token, the device_token query parameter is sent empty.
                    String deviceTokenStr = deviceToken == null ? "" : deviceToken.deviceToken;
                    BaseMedia middleMedia = new BaseMedia();
                    String imageUrl = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), portraitId, portraitWidth, portraitHeight, deviceTokenStr);
                    // The task receives the request URL in subtitle and the destination path in
                    // title. download later decodes the file named by media.title.
                    middleMedia.subtitle = imageUrl;
                    middleMedia.title = cacheFile;
                    // Weak references keep a pending download from holding the item or holder.
                    // download returns early if either has been collected.
                    WeakReference<ShopDetailItem> thisRef = new WeakReference<>(this);
                    WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                    FileDownloadTask task = new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            if (media == null || thisRef.get() == null || holderRef.get() == null) {
                                return;
                            }
                            // Only a result whose type is 2 is decoded. After a successful decode
                            // the flag is set to true, the bitmap is shown, and it is put in the
                            // memory cache under the same id and size.
                            if (media.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if (bitmap != null) {
                                    app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(downloadedKey, true).commit();
                                    holderRef.get().ivPortrait.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(portraitId), portraitWidth, portraitHeight, bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia format) {
                            download(format);
                        }
                    };
                    // The thread pool executor lets several portraits download at once instead of
                    // queuing behind AsyncTask's serial default.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{middleMedia});
                }
            }
        } else {
            // With no portrait id, the default portrait resource is shown on a white background.
            Bitmap placeholder = null;
            placeholder = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(placeholder);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Row views are bound by ButterKnife through the generated ViewBinding. Each button's click is
     * routed back through this holder.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public ImageView ivPortrait;
        @BindView(R.id.tv_shop_name)
        public TextView tvShopName;
        @BindView(R.id.tv_product)
        public TextView tvProduct;
        @BindView(R.id.tv_tradelead)
        public TextView tvTradelead;
        @BindView(R.id.tv_followers)
        public TextView tvFollowers;
        @BindView(R.id.tv_truth_level)
        public TextView tvTruthLevel;
        @BindView(R.id.tv_truth_status)
        public TextView tvTruthStatus;
        @BindView(R.id.tv_attitude_level)
        public TextView tvAttitudeLevel;
        @BindView(R.id.tv_attitude_status)
        public TextView tvAttitudeStatus;
        @BindView(R.id.tv_quality_level)
        public TextView tvQualityLevel;
        @BindView(R.id.tv_quality_status)
        public TextView tvQualityStatus;
        @BindView(R.id.btn_shop)
        public Button btnShop;
        @BindView(R.id.btn_category)
        public Button btnCategory;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Must run before the button setup below, because btnShop and btnCategory are null
            // until binding fills them.
            ButterKnife.bind(this, view);
            int colorGray = ContextCompat.getColor(this.itemView.getContext(), R.color.main_divider_light);
            int radius = DisplayUtils.dpToPx(this.itemView.getContext(), 4);
            // Both buttons share one normal/pressed pair: a transparent fill normally and
            // translucent black when pressed, with the same gray stroke of width 1 and 4dp
            // corners.
            GradientDrawable normal = DrawableUtils.createStrokedRect(radius, Color.TRANSPARENT, 1, colorGray);
            GradientDrawable pressed = DrawableUtils.createStrokedRect(radius,
                    ContextCompat.getColor(this.itemView.getContext(), R.color.material_translucent_black_200), 1, colorGray);

            // The holder is its own listener. onClick tells the two buttons apart by comparing
            // view identity.
            this.btnShop.setOnClickListener(this);
            this.btnShop.setBackground(DrawableUtils.createStateList(normal, pressed));

            this.btnCategory.setOnClickListener(this);
            this.btnCategory.setBackground(DrawableUtils.createStateList(normal, pressed));
        }

        @Override
        public void onClick(View v) {
            // This expects the row's context to be an Activity that hosts a NavigationFragment
            // with id navigation_fragment. New screens are pushed through that fragment's current
            // manager.
            Activity activity = (Activity) v.getContext();
            MyApplication app = (MyApplication) activity.getApplicationContext();
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager()
                    .findFragmentById(R.id.navigation_fragment);
            FragmentManager currentManager = navigationFragment.getCurrentManager();
            // The item is found by its current adapter position, and its fragment reference
            // supplies the memberLoader for both buttons.
            ShopDetailItem data = (ShopDetailItem) adapter.getItem(getAdapterPosition());
            if (v == this.btnShop) {
                // The tag includes memberId, so each member gets a separate detail fragment;
                // memberId 42 gives the class name followed by "42". An existing fragment with
                // that tag is pushed again as is, without new arguments.
                String tag = MemberDetailFragment.class.getName() + data.dataRef.get().memberLoader.memberId;
                Fragment memberDetailFragment = currentManager.findFragmentByTag(tag);
                if (memberDetailFragment == null) {
                    memberDetailFragment = new MemberDetailFragment();

                    Bundle arguments = new Bundle();
                    arguments.putSerializable("member", data.dataRef.get().memberLoader);

                    memberDetailFragment.setArguments(arguments);
                }

                navigationFragment.pushFragment(memberDetailFragment, tag, true);
            } else if (v == this.btnCategory) {
                // Uses the same 1.0 threshold as bindViewHolder. Below it, a click on this button
                // does nothing.
                if (data.dataRef.get().memberLoader.qualityRateLevel >= 1.0f) {
                    // The search receives the member profile, a category object with id 0 and text
                    // "所有分类", and null keywords.
                    JSONObject jsonCategory = new JSONObject();
                    jsonCategory.put("id", 0);
                    jsonCategory.put("text", "所有分类");
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("member", data.dataRef.get().memberLoader);
                    arguments.putSerializable("category", jsonCategory);
                    arguments.putStringArrayList("keywords", null);

                    // There is one shared search fragment tag. An existing instance receives the
                    // new arguments through updateArguments instead of being replaced.
                    String tag = ShopSearchFragment2.class.getName();
                    ShopSearchFragment2 searchFragment = (ShopSearchFragment2) currentManager.findFragmentByTag(tag);
                    if (searchFragment == null) {
                        searchFragment = new ShopSearchFragment2();
                        searchFragment.setArguments(arguments);
                    } else {
                        searchFragment.updateArguments(arguments);
                    }

                    navigationFragment.pushFragment(searchFragment, tag, true);
                }
            } else {
                // Clicks on any other view fall through to FlexibleViewHolder's own handling.
                super.onClick(v);
            }
        }
    }
}
