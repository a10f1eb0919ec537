/*
 * A grid cell for one publish category held as a JSON object. It shows the category's text and an
 * 18 dp icon, and a tap opens either a nested category list or the trade lead editor. Binding
 * looks for the icon in three places in turn: the in-memory BitmapCache, then a cached file that
 * the "downloaded" preferences mark as complete, and finally a download on a thread pool. The
 * downloaded bitmap is applied only if the view still carries the matching tag. spanCount and
 * lastPosition are captured during layout and binding, and isFirstItem and isLastItem use them.
 */
package com.ixmenia.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.tradelead.TradeleadEditActivity;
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
import java.util.List;
import java.util.Locale;

public class CategoryCollectionItem extends FlexibleItem {

    /**
     * data may be null; binding then shows an empty cell and a tap does nothing.
     */
    private JSONObject data;
    /**
     * spanCount starts at 1 and is replaced by the grid's span count on every getSpanSize call.
     * lastPosition is filled in on the first bind.
     */
    private int spanCount = 1;
    private int lastPosition = 0;

    public CategoryCollectionItem(JSONObject data) {
        this.data = data;
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.iv_flag)
        public ImageView ivFlag;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            Activity activity = (Activity) view.getContext();
            MyApplication myApplication = (MyApplication) activity.getApplicationContext();
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            navigationFragment.getCurrentManager();

            CategoryCollectionItem item = (CategoryCollectionItem)adapter.getItem(position);
            if(item != null) {
                if (item.data != null) {
                    // A category with children opens another PublishCategoryFragment on the same
                    // JSON, tagged with the category id so it stacks above the one showing it. A
                    // leaf category goes to the editor, or to login first when memberId <= 0.
                    if (item.data.getIntValue("children_count") > 0) {
                        // The tag is the class name plus the category id, so id 42 yields a name
                        // ending in "PublishCategoryFragment42".
                        String name = PublishCategoryFragment.class.getName() + item.data.getIntValue("id");
                        PublishCategoryFragment fragment = new PublishCategoryFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("category", item.data);
                        fragment.setArguments(args);
                        navigationFragment.pushFragment(fragment, name);
                    } else {
                        if(myApplication.member.memberId <= 0) {
                            Intent intent = new Intent(activity, LoginOverlayerActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                        } else {
                            Intent intent = new Intent(activity, TradeleadEditActivity.class);
                            // The editor receives a new tradelead seeded with the category id and
                            // text and fixed defaults: type and both modes set to 1, price and
                            // weight 0, unit code 15 for both with their unit names, and an empty
                            // medias array.
                            JSONObject data = new JSONObject();
                            data.put("class_id", item.data.getIntValue("id"));
                            data.put("class_name", item.data.getString("text"));
                            data.put("type", 1);
                            data.put("deliver_mode", 1);
                            data.put("transport_mode", 1);
                            data.put("price", 0);
                            data.put("weight", 0);
                            data.put("price_unit", 15);
                            data.put("price_unit_name", "元/吨");
                            data.put("weight_unit", 15);
                            data.put("weight_unit_name", "吨");

                            SharedPreferences preferences = myApplication.getSharedPreferences("login", 0);
                            // When no location was saved, the defaults are -181 and -91, which lie
                            // outside the valid longitude and latitude ranges of ±180 and ±90.
                            float lng = preferences.getFloat("longitude", -181);
                            float lat = preferences.getFloat("latitude", -91);
                            data.put("latitude", lat);
                            data.put("longitude", lng);

                            JSONArray medias = new JSONArray();
                            data.put("medias", medias);

                            intent.putExtra("tradelead", data);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_label;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // The span count is recorded for the first/last row checks; every cell takes exactly one
        // span.
        this.spanCount = spanCount;
        return 1;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // lastPosition is taken from the adapter count at bind time; 10 items give 9. A single
        // item gives 0, so the count is read again on every bind.
        if (lastPosition <= 0) {
            lastPosition = adapter.getItemCount() - 1;
        }
        // The tag is cleared first, so a download started for an earlier binding of this holder no
        // longer matches and cannot overwrite the new image.
        holder.ivFlag.setTag(null);
        if(data == null) {
            holder.tvTitle.setText("");
            holder.ivFlag.setImageBitmap(null);
        } else {
            final Context context = holder.itemView.getContext();
            final MyApplication myApplication = (MyApplication) context.getApplicationContext();
            // 18 dp in pixels, for example 54 on a 3x screen. It is used as both width and height
            // in the cache key, the file name and the request.
            final int size = DisplayUtils.dpToPx(context, 18.0f);
            holder.tvTitle.setText(data.getString("text"));
            final int fileId = data.getIntValue("pic_file_id");
            if(fileId > 0) {
                // For file id 7 at 54 px the key is "7_54_54". It serves both as the preference
                // flag and as the view tag that the download checks.
                final String key = String.format("%d_%d_%d", fileId, size, size);
                Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(fileId), size, size);
                if(bitmap != null) {
                    holder.ivFlag.setImageBitmap(bitmap);
                } else {
                    final SharedPreferences downloaded = myApplication.getSharedPreferences("downloaded", 0);
                    // Each file id gets its own directory under the cache's /Images/ folder, and
                    // the bitmap is stored inside it as "54_54".
                    String path = FileUtils.createCacheDir("/Images/", myApplication) + String.format("%d", fileId);
                    File sub = new File(path);
                    if(!sub.exists()) {
                        sub.mkdirs();
                    }
                    path = String.format("%s/%d_%d", path, size, size);
                    // The flag is true only after an earlier download decoded successfully. The
                    // file is then decoded here and put into the memory cache for later binds.
                    if (downloaded.getBoolean(key, false)) {
                        bitmap = BitmapUtils.decodeFile(path);
                        if(bitmap != null) {
                            holder.ivFlag.setImageBitmap(bitmap);
                            BitmapCache.putBitmap(String.valueOf(fileId), size, size, bitmap);
                        }
                    }
                    // The flag is reset before downloading, so the file on disk is only trusted
                    // again once a new download decodes.
                    if(bitmap == null) {
                        downloaded.edit().putBoolean(key, false).commit();
                        DeviceToken dt = DeviceToken.load();
                        String deviceToken = "";
                        if (dt != null) {
                            deviceToken = dt.deviceToken;
                        }
                        BaseMedia media = new BaseMedia();
                        // Locale.US keeps the numbers in ASCII digits. The subtitle carries the
                        // request URL and the title the target path, which handleDownloaded later
                        // decodes.
                        media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", myApplication.getApiBaseUrl(), fileId, size, size, deviceToken);
                        media.title = path;
                        holder.ivFlag.setImageBitmap(null);
                        holder.ivFlag.setTag(key);

                        // Weak references keep the pending download from holding the item and
                        // holder in memory; if either has been collected, the result is ignored.
                        final WeakReference<CategoryCollectionItem> refsItem = new WeakReference<>(this);
                        final WeakReference<ViewHolder> refsHolder = new WeakReference<>(holder);
                        new FileDownloadTask() {
                            protected void handleDownloaded(BaseMedia media) {
                                // A result is decoded only when media is non-null, both references
                                // are still alive and media.type is 2.
                                if(media != null && refsItem.get() != null && refsHolder.get() != null && media.type == 2) {
                                    final Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                    if(bitmap != null) {
                                        myApplication.getSharedPreferences("downloaded", 0).edit().putBoolean(key, true).commit();
                                        ViewHolder boundHolder = refsHolder.get();
                                        // The tag check skips the image when the holder has since
                                        // been rebound to another icon, but the bitmap is still
                                        // cached for that file id.
                                        if (boundHolder != null && key.equals(boundHolder.ivFlag.getTag())) {
                                            boundHolder.ivFlag.setImageBitmap(bitmap);
                                        }
                                        BitmapCache.putBitmap(String.valueOf(fileId), size, size, bitmap);
                                    }
                                }
                            }

                            @Override
                            protected void onPostExecute(BaseMedia o) {
                                handleDownloaded(o);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
                    }
                }
            } else {
                // A pic_file_id of zero or less means the cell shows no icon.
                holder.ivFlag.setImageBitmap(null);
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    // Positions are offset by one; rows are counted in units of the span count.
    @Override
    public boolean isFirstItem(int position) {
        // Position 0 gives -1 / spanCount, which is 0 by truncation, so it is treated as a
        // first-row cell too.
        int i = (position - 1) / spanCount;
        return i == 0;
    }

    @Override
    public boolean isLastItem(int position) {
        int i = (position - 1) / spanCount;
        int level = lastPosition / spanCount;
        if (lastPosition % spanCount != 0) {
            ++level;
        }
        return i == --level;
    }
}
