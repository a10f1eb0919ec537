/*
 * Shows one market-info entry, held as a JSON object, as a full-width row in a FlexibleAdapter
 * list, and opens it on tap. bindViewHolder fills in the title and content, plus a time label
 * tinted red for entries from today. It shows a lock when the entry's class has a price and its id
 * is not among the member's purchased ids. It also loads a 72 dp thumbnail for the last image or
 * video media, either from a disk file flagged in the "downloaded" preferences or by fetching it
 * with FileDownloadTask. ViewHolder.onClick repeats the purchase check to route the tap to login,
 * to VIP, or to a MarketInfoFragment pushed onto the navigation stack.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.usercenter.vip.VIPActivity;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each row is built from one JSON entry kept in info, which ViewHolder.onClick reads back through
 * the adapter.
 */
public class MarketInfoItem extends FlexibleItem<MarketInfoItem.ViewHolder> {

    /**
     * Keys read from it are title, content, create_date, class_price, class_id, medias and id.
     */
    public JSONObject info;

    public MarketInfoItem(JSONObject info) {
        super();
        this.info = info;
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Returning the full spanCount makes the row fill the whole width of a grid layout.
     */
    @Override
    public int getSpanSize(int spanCount, int position) {
        return spanCount;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder,
                               int position, List payloads) {
        holder.tvTitle.setText(info.getString("title"));
        holder.tvContent.setText(info.getString("content"));

        // create_date must match this pattern. On a parse failure the error is only logged, and
        // tvTime keeps whatever text and background the recycled holder had before.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(info.getString("create_date"));
            holder.tvTime.setText(DisplayUtils.formatChatDate(date));

            Calendar calendar = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Year, month and day are compared in the device's default time zone, so an entry from
            // earlier today is red and one from late yesterday is gray.
            boolean sameDay = (calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    calendar.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH));
            if (sameDay) {
                holder.tvTime.setBackgroundColor(ContextCompat.getColor(
                        holder.itemView.getContext(), R.color.material_color_red_500));
            } else {
                holder.tvTime.setBackgroundColor(Color.GRAY);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Context context = holder.itemView.getContext();
        MyApplication app = (MyApplication) context.getApplicationContext();
        // Purchased ids are wrapped in commas so that a plain contains matches whole ids only.
        // With ids "3,12", list is ",3,12,": class 2 looks for ",2," and misses, while class 12
        // finds ",12,". With no purchases, list stays "," and matches no class.
        String list = ",";
        if (app.member.purchasedCategoryIds != null && app.member.purchasedCategoryIds.length() > 0) {
            list = String.format(",%s,", app.member.purchasedCategoryIds);
        }
        float classPrice = info.getFloat("class_price");
        String classId = String.format(",%d,", info.getIntValue("class_id"));
        // paid classes the member has not purchased show a lock
        if (classPrice > 0 && !list.contains(classId)) {
            holder.ivLock.setVisibility(View.VISIBLE);

            // In both branches the lock stays 20 dp wide and only the right margin differs: 8 dp
            // when shown, 0 when hidden. INVISIBLE rather than GONE keeps its width reserved.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ivLock.getLayoutParams();
            lp.rightMargin = DisplayUtils.dpToPx(context, 8);
            lp.width = DisplayUtils.dpToPx(context, 20);
            holder.ivLock.setLayoutParams(lp);
        } else {
            holder.ivLock.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ivLock.getLayoutParams();
            lp.rightMargin = 0;
            lp.width = DisplayUtils.dpToPx(context, 20);
            holder.ivLock.setLayoutParams(lp);
        }

        // With no medias, the image slot collapses to 0 dp wide with a 4 dp left margin. With any
        // medias, it takes 72 dp plus an 8 dp margin, even if no usable file is found.
        JSONArray medias = info.getJSONArray("medias");
        if (medias != null && medias.size() > 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ivMarketInfo.getLayoutParams();
            lp.width = DisplayUtils.dpToPx(context, 72);
            lp.leftMargin = DisplayUtils.dpToPx(context, 8);
            holder.ivMarketInfo.setLayoutParams(lp);

            int file_id = 0, type = 0;
            JSONObject media = null;
            // Each match overwrites media, so the last entry of type 1 or 2 wins and other types
            // are skipped. Below, type 1 uses the image paths and URL, and anything else uses the
            // video ones.
            for (int i = 0; i < medias.size(); i++) {
                JSONObject m = medias.getJSONObject(i);
                if (m.getIntValue("type") == 1 || m.getIntValue("type") == 2) {
                    media = m;
                }
            }
            if (media != null) {
                file_id = media.getIntValue("file_id");
                type = media.getIntValue("type");
            }

            Bitmap bitmap = null;
            // file_id stays 0 when no matching media exists or it has no file_id, and the image is
            // then cleared in the else branch.
            if (file_id > 0) {
                // size is 72 dp in pixels and serves as both width and height. For file 57 at 216
                // px, the image key is "57_216_216" and the video key is "ss_57_216_216"; the same
                // suffix names the file inside that file's own directory.
                int size = DisplayUtils.dpToPx(app, 72);
                String key;
                if (type == 1) {
                    key = String.format("%d_%d_%d", file_id, size, size);
                } else {
                    key = String.format("ss_%d_%d_%d", file_id, size, size);
                }
                String dir;
                if (type == 1) {
                    // Each file id gets its own directory under the Images or Videos cache dir,
                    // created here when missing.
                    dir = FileUtils.createCacheDir("/Images/", app) + String.format("%d", file_id);
                } else {
                    dir = FileUtils.createCacheDir("/Videos/", app) + String.format("%d", file_id);
                }
                File file = new File(dir);
                if (file.exists() == false) {
                    file.mkdirs();
                }

                String fileName;
                if (type == 1) {
                    fileName = String.format("%s/%d_%d", dir, size, size);
                } else {
                    fileName = String.format("%s/ss_%d_%d", dir, size, size);
                }

                // use the cached thumbnail if present, else download it
                SharedPreferences pref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // The flag, keyed as above, marks a finished download. If the flagged file no
                // longer decodes, bitmap stays null and a fresh download follows.
                boolean downloaded = pref.getBoolean(key, false);
                if (downloaded) {
                    bitmap = BitmapUtils.decodeFile(fileName);
                    if (bitmap != null) {
                        holder.ivMarketInfo.setImageBitmap(bitmap);
                        // A decoded thumbnail is also stored in BitmapCache under the file id and
                        // size.
                        BitmapCache.putBitmap(String.valueOf(file_id), size, size, bitmap);
                    }
                }
                // The image is cleared first so a recycled holder does not keep another entry's
                // thumbnail while loading. The flag is reset to false until a new file decodes.
                if (bitmap == null) {
                    holder.ivMarketInfo.setImageBitmap(null);
                    pref.edit().putBoolean(key, false).commit();

                    // Without a stored device token, the device_token parameter is sent empty.
                    DeviceToken deviceToken = DeviceToken.load();
                    String deviceTokenStr = "";
                    if (deviceToken != null) {
                        deviceTokenStr = deviceToken.deviceToken;
                    }

                    BaseMedia m = new BaseMedia();
                    String url;
                    if (type == 1) {
                        // Locale.US keeps the numbers as ASCII digits whatever the device locale
                        // is.
                        url = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d" +
                                        "&device_type=1&device_token=%s",
                                app.getApiBaseUrl(),
                                file_id, size, size, deviceTokenStr);
                    } else {
                        url = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d" +
                                        "&device_type=1&device_token=%s",
                                app.getApiBaseUrl(),
                                file_id, size, size, deviceTokenStr);
                    }
                    // The task gets the URL in subtitle and the local path in title, and download
                    // later decodes media.title.
                    m.subtitle = url;
                    m.title = fileName;

                    // Weak references keep the running task from holding the item and holder, and
                    // download checks that both are still reachable before acting.
                    final WeakReference<MarketInfoItem> item = new WeakReference<>(this);
                    final WeakReference<ViewHolder> holder0 = new WeakReference<>(holder);
                    final int fileId = file_id;
                    // onPostExecute runs download on the main thread, where the views may be
                    // touched. It acts only when the returned media has type 2.
                    // THREAD_POOL_EXECUTOR lets several row downloads run in parallel rather than
                    // one after another.
                    new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            if (media != null && item.get() != null && holder0.get() != null &&
                                    media.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if (bitmap != null) {
                                    SharedPreferences pref = app.getSharedPreferences("downloaded",
                                            Context.MODE_PRIVATE);
                                    // The flag is set only after the file decodes, so the next
                                    // bind reads the thumbnail from disk instead of downloading it
                                    // again.
                                    pref.edit().putBoolean(key, true).commit();

                                    // The holder may show another entry by now.
                                    if (adapter.getItem(holder0.get().getAdapterPosition()) == item.get()) {
                                        holder0.get().ivMarketInfo.setImageBitmap(bitmap);
                                    }
                                    // The bitmap is cached even when the holder has moved on to
                                    // another entry.
                                    BitmapCache.putBitmap(String.valueOf(fileId), size, size, bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia media) {
                            download(media);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m);
                }
            } else {
                holder.ivMarketInfo.setImageBitmap(null);
            }
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.ivMarketInfo.getLayoutParams();
            lp.width = DisplayUtils.dpToPx(context, 0);
            lp.leftMargin = DisplayUtils.dpToPx(context, 4);
            holder.ivMarketInfo.setLayoutParams(lp);
        }
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_market_info)
        public ImageView ivMarketInfo;

        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.tv_content)
        public TextView tvContent;

        @BindView(R.id.tv_time)
        public TextView tvTime;

        @BindView(R.id.iv_lock)
        public ImageView ivLock;

        /**
         * Binds the annotated views from the row and enables clicks so that onClick receives taps.
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            setClickEnabled(true);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            MarketInfoItem item = (MarketInfoItem) adapter.getItem(position);
            // A null item at this position ends the tap with no action.
            if (item == null) {
                return;
            }
            // The cast needs the row to sit in an Activity, which is used to start screens with a
            // transition.
            Activity context = (Activity) view.getContext();
            MyApplication app = (MyApplication) context.getApplicationContext();
            // not logged in
            if (app.member.memberId <= 0) {
                // A memberId of 0 or below opens the login screen, sliding in from the bottom.
                context.startActivity(new Intent(context, LoginOverlayerActivity.class));
                context.overridePendingTransition(R.anim.activity_push_bottom_in,
                        R.anim.activity_fixed);
                return;
            }
            // This is the same comma-wrapped purchase check as in bindViewHolder, so a locked row
            // opens VIPActivity instead of the entry.
            String list = ",";
            if (app.member.purchasedCategoryIds != null && app.member.purchasedCategoryIds.length() > 0) {
                list = String.format(",%s,", app.member.purchasedCategoryIds);
            }
            float classPrice = item.info.getFloat("class_price");
            String classId = String.format(",%d,", item.info.getIntValue("class_id"));
            if (classPrice > 0 && !list.contains(classId)) {
                context.startActivity(new Intent(context, VIPActivity.class));
                context.overridePendingTransition(R.anim.activity_push_bottom_in,
                        R.anim.activity_fixed);
                return;
            }

            // The detail fragment is tagged with the class name plus the entry id. Tapping the
            // same entry again reuses a fragment already in the current manager, and only a newly
            // built one receives the JSON as its "marketinfo" argument.
            NavigationFragment fragment = (NavigationFragment) context.getFragmentManager()
                    .findFragmentById(R.id.navigation_fragment);
            FragmentManager fm = fragment.getCurrentManager();
            int id = item.info.getIntValue("id");
            String tag = MarketInfoFragment.class.getName() + id;
            Fragment frag = fm.findFragmentByTag(tag);
            MarketInfoFragment mf = (MarketInfoFragment) frag;
            if (mf == null) {
                mf = new MarketInfoFragment();

                Bundle arguments = new Bundle();
                arguments.putSerializable("marketinfo", item.info);
                mf.setArguments(arguments);
            }
            fragment.pushFragment(mf, tag);
        }
    }
}
