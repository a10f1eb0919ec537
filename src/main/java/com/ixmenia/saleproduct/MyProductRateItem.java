/*
 * Shows one product rating, held as a JSON object, as a list row: rater name, relative time,
 * comment text, three five-star scores and a portrait. The row height is computed from the comment
 * text. bindData looks for the portrait in a memory cache first, then in a cached file marked in
 * the "downloaded" preferences, and otherwise starts a background download keyed by file id and
 * pixel size. On the rater's own rates the arrow opens an action sheet with two actions: a product
 * detail view, and a delete that asks for confirmation, posts to the server and removes the row
 * after a positive reply. Any other click routed to the holder opens the detail view directly.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialog;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;
import com.solbetec.util.JsonUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyProductRateItem extends FlexibleItem {

    /**
     * Server data for one rate. Every bind reads all displayed values from it, so replacing it
     * changes what the next bind shows.
     */
    public JSONObject rateData;

    public MyProductRateItem(JSONObject rateData) {
        this.rateData = rateData;
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_received_rate_item;
    }

    /**
     * The height is 112 dp of fixed space plus the content text measured at 12 sp and wrapped to
     * the screen width minus 16 dp. Example: on a 1080 px wide screen where 16 dp is 48 px, the
     * text wraps at 1032 px.
     */
    public int getContentHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float space = 112.0F;
        int contentHeight = DisplayUtils.dpToPx(context, space);
        String content = this.rateData.getString("content");
        int width = dm.widthPixels - DisplayUtils.dpToPx(context, 16.0F);
        int textHeight = DisplayUtils.measureTextHeight(content, DisplayUtils.spToPx(context, 12), width, 0);
        contentHeight += textHeight;
        return contentHeight;
    }

    /**
     * Returns the concrete holder type, so callers in this class can use its fields without a
     * cast.
     */
    public ViewHolder newViewHolder(View view,
                                FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * The cast relies on the holder having been created through createViewHolder below.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindData(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindData(FlexibleAdapter adapter, ViewHolder holder,
                         int position, List payloads)
    {
        holder.tvMember.setText(this.rateData.getString("member_name"));

        // create_date must match "yyyy-MM-dd HH:mm:ss". If parsing fails, the trace is printed and
        // tvTime is left unchanged.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = df.parse(this.rateData.getString("create_date"));
            String timestr = DisplayUtils.formatRelativeTime(date);
            holder.tvTime.setText(timestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.tvContent.setText(this.rateData.getString("content"));

        // Star i is full when the level is greater than i - 1, so level 3 gives full, full, full,
        // empty, empty. A missing key reads as 0, which shows five empty stars; any level of 5 or
        // more shows five full stars.
        int truthLevel = this.rateData.getIntValue("truth_rate_level");
        if (truthLevel > 0)
            holder.ivTruthLevel1.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivTruthLevel1.setImageResource(R.drawable.rate_star_empty);
        if (truthLevel > 1)
            holder.ivTruthLevel2.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivTruthLevel2.setImageResource(R.drawable.rate_star_empty);
        if (truthLevel > 2)
            holder.ivTruthLevel3.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivTruthLevel3.setImageResource(R.drawable.rate_star_empty);
        if (truthLevel > 3)
            holder.ivTruthLevel4.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivTruthLevel4.setImageResource(R.drawable.rate_star_empty);
        if (truthLevel > 4)
            holder.ivTruthLevel5.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivTruthLevel5.setImageResource(R.drawable.rate_star_empty);

        // Uses the same threshold rule as the truth stars.
        int attitudeLevel = this.rateData.getIntValue("attitude_rate_level");
        if (attitudeLevel > 0)
            holder.ivAttitudeLevel1.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivAttitudeLevel1.setImageResource(R.drawable.rate_star_empty);
        if (attitudeLevel > 1)
            holder.ivAttitudeLevel2.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivAttitudeLevel2.setImageResource(R.drawable.rate_star_empty);
        if (attitudeLevel > 2)
            holder.ivAttitudeLevel3.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivAttitudeLevel3.setImageResource(R.drawable.rate_star_empty);
        if (attitudeLevel > 3)
            holder.ivAttitudeLevel4.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivAttitudeLevel4.setImageResource(R.drawable.rate_star_empty);
        if (attitudeLevel > 4)
            holder.ivAttitudeLevel5.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivAttitudeLevel5.setImageResource(R.drawable.rate_star_empty);

        // Uses the same threshold rule again, for the quality score.
        int qualityLevel = this.rateData.getIntValue("quality_rate_level");
        if (qualityLevel > 0)
            holder.ivQualityLevel1.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivQualityLevel1.setImageResource(R.drawable.rate_star_empty);
        if (qualityLevel > 1)
            holder.ivQualityLevel2.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivQualityLevel2.setImageResource(R.drawable.rate_star_empty);
        if (qualityLevel > 2)
            holder.ivQualityLevel3.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivQualityLevel3.setImageResource(R.drawable.rate_star_empty);
        if (qualityLevel > 3)
            holder.ivQualityLevel4.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivQualityLevel4.setImageResource(R.drawable.rate_star_empty);
        if (qualityLevel > 4)
            holder.ivQualityLevel5.setImageResource(R.drawable.rate_star_full);
        else
            holder.ivQualityLevel5.setImageResource(R.drawable.rate_star_empty);

        final MyApplication app =
                (MyApplication)holder.itemView.getContext().getApplicationContext();
        // A value of 0 or less, including a missing key, takes the default-portrait branch at the
        // end.
        final int portraitFileId = this.rateData.getIntValue("portrait_file_id");
        // The tag records which item last bound this holder. The download callback checks it so it
        // does not paint a portrait into a holder that has since been rebound to another row.
        holder.ivPortrait.setTag(this);
        if (portraitFileId > 0) {
            holder.ivPortrait.setBackgroundColor(Color.TRANSPARENT);
            final int dimen = DisplayUtils.dpToPx(app, 40.0F);
            // Preference key for the on-disk flag. Example: file 57 at 120 px gives "57_120_120".
            final String downloadKey = String.format("%d_%d_%d", portraitFileId, dimen, dimen);
            // The memory cache is keyed by file id and size, so the same file at a different size
            // is a separate entry.
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(portraitFileId), dimen, dimen);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            } else {
                // Clears any image left from an earlier bind while the portrait loads.
                holder.ivPortrait.setImageDrawable(null);
                // The flag in these preferences, not the file's existence, decides whether the
                // file on disk is used.
                final SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // Each file id gets its own directory under the Images cache directory, and each
                // size is stored in it as a file named "width_height".
                String path = FileUtils.createCacheDir("/Images/", app) +
                        String.format("%d", portraitFileId);
                File pathfile = new File(path);
                // The per-id directory is created so the download has a place to write
                // fullFileName.
                if (!pathfile.exists())
                    pathfile.mkdirs();
                final String fullFileName = String.format("%s/%d_%d", path, dimen, dimen);
                boolean downloaded = sp.getBoolean(downloadKey, false);
                // If the flag is set but decoding fails, bitmap stays null and the re-download
                // below runs.
                if (downloaded) {
                    bitmap = BitmapUtils.decodeFile(fullFileName);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        // put into cache in case that the image is immediately available next time
                        BitmapCache.putBitmap(String.valueOf(portraitFileId), dimen, dimen, bitmap);
                    }
                }
                if (bitmap == null) {
                    // need re-download
                    sp.edit().putBoolean(downloadKey, false).commit();
                    // Without a stored device token, an empty value is sent.
                    DeviceToken deviceToken = DeviceToken.load();
                    String deviceTokenValue = deviceToken == null ? "" : deviceToken.deviceToken;
                    final BaseMedia media = new BaseMedia();
                    // subtitle carries the request URL. title carries the local path, and the
                    // callback decodes m.title as the downloaded file.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), portraitFileId, dimen, dimen, deviceTokenValue);
                    media.title = fullFileName;
                    // Weak references keep the pending download from holding the item and holder
                    // in memory. If either has been collected, the result is dropped.
                    final WeakReference<MyProductRateItem> itemRef =
                            new WeakReference<MyProductRateItem>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<ViewHolder>(holder);
                    FileDownloadTask task = new FileDownloadTask() {
                        protected void onDownloadResult(BaseMedia m) {
                            // The result is used only when media, item and holder are all still
                            // present and the media type equals 2.
                            if (m != null && itemRef.get() != null && holderRef.get() != null &&
                                    m.type == 2)
                            {
                                Bitmap bm = BitmapUtils.decodeFile(m.title);
                                if (bm != null) {
                                    SharedPreferences sp = app.getSharedPreferences("downloaded",
                                            Context.MODE_PRIVATE);
                                    sp.edit().putBoolean(downloadKey, true).commit();
                                    // The bitmap is shown only when the holder still belongs to
                                    // this item. The flag and the memory cache are updated either
                                    // way, so the next bind of this file finds it.
                                    if (holderRef.get().ivPortrait.getTag() == itemRef.get())
                                        holderRef.get().ivPortrait.setImageBitmap(bm);
                                    // put into cache in case that the image is immediately available next time
                                    BitmapCache.putBitmap(String.valueOf(portraitFileId), dimen, dimen, bm);
                                }
                            }
                        }

                        // onPostExecute runs on the main thread, so the view updates in the
                        // callback happen on the UI thread.
                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            onDownloadResult(o);
                        }
                    };
                    // The thread pool lets several portrait downloads run at the same time instead
                    // of queueing one after another.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
                }
            }
        } else {
            // The default portrait gets a white background. The file-id branch sets a transparent
            // background, so a reused holder does not keep the white behind a downloaded photo.
            Bitmap portraitBitmap = BitmapCache.loadResource(app.getResources(),
                    R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(portraitBitmap);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }

        // The height is recomputed on every bind, so a reused holder takes the new row's text
        // height.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.height = getContentHeight(holder.itemView.getContext());
        // the menu arrow is shown only on rates created by the current member
        int ratedMemberId = this.rateData.getIntValue("create_by");
        // A create_by of 0 or less, including a missing key, always hides the arrow, even when the
        // member's id is also 0.
        if (ratedMemberId > 0 && ratedMemberId == app.member.memberId)
            holder.flArrow.setVisibility(View.VISIBLE);
        else
            holder.flArrow.setVisibility(View.GONE);
    }

    /**
     * Lets the adapter create holders through the typed factory above.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    /**
     * The fields are null until ButterKnife.bind runs in the constructor.
     */
    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.tv_member)
        public TextView tvMember;
        @BindView(R.id.tv_time)
        public TextView tvTime;
        @BindView(R.id.fl_arrow)
        public FrameLayout flArrow;
        @BindView(R.id.iv_truth_level1)
        public ImageView ivTruthLevel1;
        @BindView(R.id.iv_truth_level2)
        public ImageView ivTruthLevel2;
        @BindView(R.id.iv_truth_level3)
        public ImageView ivTruthLevel3;
        @BindView(R.id.iv_truth_level4)
        public ImageView ivTruthLevel4;
        @BindView(R.id.iv_truth_level5)
        public ImageView ivTruthLevel5;
        @BindView(R.id.iv_attitude_level1)
        public ImageView ivAttitudeLevel1;
        @BindView(R.id.iv_attitude_level2)
        public ImageView ivAttitudeLevel2;
        @BindView(R.id.iv_attitude_level3)
        public ImageView ivAttitudeLevel3;
        @BindView(R.id.iv_attitude_level4)
        public ImageView ivAttitudeLevel4;
        @BindView(R.id.iv_attitude_level5)
        public ImageView ivAttitudeLevel5;
        @BindView(R.id.iv_quality_level1)
        public ImageView ivQualityLevel1;
        @BindView(R.id.iv_quality_level2)
        public ImageView ivQualityLevel2;
        @BindView(R.id.iv_quality_level3)
        public ImageView ivQualityLevel3;
        @BindView(R.id.iv_quality_level4)
        public ImageView ivQualityLevel4;
        @BindView(R.id.iv_quality_level5)
        public ImageView ivQualityLevel5;
        @BindView(R.id.tv_content)
        public TextView tvContent;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Binding must come before any field is used, including the listener on the next line.
            ButterKnife.bind(this, view);

            // flArrow is the one view registered here, so arrow taps reach onClick and take the
            // action-sheet branch.
            flArrow.setOnClickListener(this);
        }

        /**
         * Looks up the navigation fragment in the activity and then a detail fragment tagged for
         * this product. If none exists, it builds one whose arguments are a product JSON with id
         * and name, plus index 1. Either way the fragment is then pushed under that tag.
         */
        private void showDetail(Activity activity, MyProductRateItem item) {
            NavigationFragment navigationFragment = (NavigationFragment)
                    activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fmanager = navigationFragment.getCurrentManager();
            // A missing product_id reads as 0, so the tag then ends in 0.
            int productId = item.rateData.getIntValue("product_id");
            // The tag is the class name followed directly by the product id. Example: product 57
            // gives "com.ixmenia.saleproduct.ProductDetailFragment257".
            String key = ProductDetailFragment2.class.getName() + productId;
            ProductDetailFragment2 fragment = (ProductDetailFragment2)
                    fmanager.findFragmentByTag(key);
            // An existing fragment is pushed again with its old arguments; only a new fragment
            // gets the id and name from this rate.
            if (fragment == null) {
                fragment = new ProductDetailFragment2();
                JSONObject product = new JSONObject();
                product.put("id", item.rateData.getIntValue("product_id"));
                product.put("name", item.rateData.getString("product_name"));
                Bundle argument = new Bundle();
                argument.putSerializable("product", product);
                argument.putInt("index", 1);
                fragment.setArguments(argument);
            }
            navigationFragment.pushFragment(fragment, key);
        }

        @Override
        public void onClick(View v) {
            // Captured when the arrow is tapped. The delete callback later looks up the item's
            // current position and removes that.
            final int position = getAdapterPosition();
            // The item is fetched from the adapter at click time, so the callbacks act on the rate
            // this holder shows now.
            final MyProductRateItem item = (MyProductRateItem)
                    adapter.getItem(position);
            // The view's context is assumed to be an Activity for the casts and the fragment
            // managers.
            final Activity activity = (Activity)v.getContext();
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            if (v == flArrow) {
                List<ActionSheetDialog.ActionSheetItem> others =
                        new ArrayList<ActionSheetDialog.ActionSheetItem>();
                // The first sheet entry opens the product detail for this rate.
                others.add(new ActionSheetDialog.ActionSheetItem("查看", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityRef == null || activityRef.get() == null)
                            return;
                        showDetail(activityRef.get(), item);
                    }
                }));
                // The destructive entry does not delete right away; it first shows a confirmation
                // dialog.
                ActionSheetDialog.ActionSheetItem destruct =
                        new ActionSheetDialog.ActionSheetItem("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each callback checks the weak activity again, because the sheet and the
                        // dialog can outlive it.
                        if (activityRef == null || activityRef.get() == null)
                            return;
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("message", "确定要删除吗？");
                        args.putSerializable("negative_title", "取消");
                        args.putSerializable("positive_title", "确定");
                        dialog.setArguments(args);
                        dialog.setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activityRef == null || activityRef.get() == null)
                                    return;
                                // Only the positive button sends the request. The other buttons
                                // close the dialog without effect.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    DeviceToken deviceToken = DeviceToken.load();
                                    String deviceTokenValue = deviceToken == null ? "" : deviceToken.deviceToken;
                                    // The rate's own id is sent as "id", together with the member
                                    // id and device details, to name the rate to delete.
                                    int del = item.rateData.getIntValue("id");
                                    MyApplication app =
                                            (MyApplication) activityRef.get().getApplicationContext();
                                    String url = app.getApiBaseUrl() + "api/SaleProduct/DelProductRate";
                                    HashMap<String, String> args = new HashMap<String, String>();
                                    try {
                                        args.put("member_id", Long.toString(app.member.memberId));
                                        args.put("id", Integer.toString(del));
                                        args.put("device_type", "1");
                                        args.put("device_token", deviceTokenValue);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The request carries a user-agent string that describes the
                                    // device.
                                    HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, args).setUserAgent(DeviceInfo.describeDevice());
                                    HttpTask task = new HttpTask() {
                                        // The row is removed once the server answers that the rate
                                        // is deleted.
                                        protected void onResponse(HttpTask.HttpResponse response) {
                                            JSONObject reply = JsonUtils.parseJson(response.body);
                                            // If the body cannot be parsed, or result is 0 or
                                            // less, the row stays in the list.
                                            if (reply == null || JsonUtils.getInt(reply, "result") <= 0)
                                                return;
                                            // The position is looked up again by item because rows
                                            // may have moved since the click. A negative value
                                            // means the item is already gone, and nothing is
                                            // removed.
                                            int p = adapter.getGlobalPositionOf(item);
                                            if (p >= 0)
                                                adapter.removeItem(p);
                                        }

                                        @Override
                                        protected void onPostExecute(HttpTask.HttpResponse o) {
                                            onResponse(o);
                                        }
                                    };
                                    // Runs on the thread pool, and the reply is handled in
                                    // onPostExecute on the main thread.
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{request});
                                }
                            }
                        });
                        dialog.show(activityRef.get().getFragmentManager(),
                                AlertDialogFragment.class.getName());
                    }
                });
                // The sheet gets its entries through its argument Bundle.
                ActionSheetDialogFragment sheet = new ActionSheetDialogFragment();
                Bundle arg = new Bundle();
                // The sheet items travel through the Bundle as Serializable; their click
                // listeners are left out when the Bundle is written.
                arg.putSerializable("others", (Serializable) others);
                arg.putSerializable("destruct", destruct);
                sheet.setArguments(arg);
                // The sheet is shown with the activity's fragment manager, tagged with the sheet's
                // class name.
                sheet.show(activity.getFragmentManager(), ActionSheetDialogFragment.class.getName());
            } else {
                // A click on any other view skips the sheet and opens the detail view directly.
                showDetail(activity, item);
            }
        }
    }
}
