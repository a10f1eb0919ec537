/*
 * Shows one published trade lead as a list row under a section header: area, price with unit,
 * content text, and a thumbnail from the lead's first image media. The thumbnail is read from a
 * per-file disk cache when a shared-preferences flag marks it as downloaded. Otherwise it is
 * fetched from the API on a thread-pool task, which sets the flag and fills the image only if the
 * row still shows the same lead. Tapping the row pushes a detail fragment for the lead, tagged by
 * lead id, through the activity's navigation fragment.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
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

public class MyPublishItem extends SectionableItem<CommonSectionHeaderItem, MyPublishItem.ViewHolder> {

    /**
     * Raw lead JSON; the row reads full_area_name, price, price_unit_name, content, medias and id
     * from it.
     */
    public JSONObject tradelead = null;

    public MyPublishItem(CommonSectionHeaderItem header, JSONObject tradelead) {
        super(header);
        this.tradelead = tradelead;
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_item_my_publish;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        holder.tvArea.setText(tradelead.getString("full_area_name"));
        // Price is read with getIntValue, so a missing price shows as 0. For example, price 120
        // with unit kg renders ¥120元/kg.
        holder.tvPrice.setText(String.format("¥%d元/%s", tradelead.getIntValue("price"), tradelead.getString("price_unit_name")));
        holder.tvContent.setText(tradelead.getString("content"));

        JSONObject image = null;
        JSONArray medias = tradelead.getJSONArray("medias");
        // Picks the first media whose type is 1; if none matches, image stays null and the row
        // gets an empty thumbnail.
        if(medias != null && medias.size() > 0) {
            for(int i = 0; i < medias.size(); i++) {
                JSONObject tmp = medias.getJSONObject(i);
                int type = tmp.getIntValue("type");
                if(type == 1) {     // 图片
                    image = tmp;
                    break;
                }
            }
        }

        // 图片
        Bitmap b = null;
        // The lead object is set as the view's tag. The async download later compares it by
        // identity to confirm this holder still shows this lead.
        holder.ivDetail.setTag(tradelead);

        MyApplication application = (MyApplication) holder.itemView.getContext().getApplicationContext();
        // With no image, or a file_id of 0 or less, the else branch clears the thumbnail and
        // nothing is fetched.
        int fileId = 0;
        if(image != null) {
            fileId = image.getIntValue("file_id");
        }
        if(fileId > 0) {

            // The size is fixed at 100 × 75 dp in pixels. The same width and height go into the
            // cache key, the file path and the request query, so each screen density caches its
            // own file.
            int width = DisplayUtils.dpToPx(application, 100.0F);
            int height = DisplayUtils.dpToPx(application, 75.0F);

            // 先从缓存中取
            String key = String.format("%d_%d_%d", fileId, width, height);
            // For example, file 42 at 300×225 px gives key 42_300_225 and a path ending in
            // 42/300_225.
            String cacheDir = FileUtils.createCacheDir("/Images/", application);
            String dirname = cacheDir + String.format("%d", fileId);
            File dir = new File(dirname);
            // Creates the per-file directory so the download has somewhere to write its file.
            if(!dir.exists()) {
                dir.mkdirs();
            }

            String filename = String.format("%s/%d_%d", dirname, width, height);

            SharedPreferences sharedPref = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
            // The flag is set true only after a download has decoded. A missing key reads as
            // false, which forces a fetch.
            boolean downloaded = sharedPref.getBoolean(key, false);

            if(downloaded) {            // 在本地有缓存
                // 从磁盘中获取
                b = BitmapUtils.decodeFile(filename);
                // A true flag with an undecodable file leaves b null, so the row falls through to
                // a fresh download.
                if (b != null) {    // 在磁盘中有缓存
                    holder.ivDetail.setImageBitmap(b);

                    // 保存到缓存中
                    BitmapCache.putBitmap(String.valueOf(fileId), width, height, b);
                }
            }

            // Clears any bitmap left from a recycled row. It then resets the flag so the disk file
            // is not read again until this download has decoded.
            if(b == null) {     // 本地都没有缓存
                holder.ivDetail.setImageBitmap(null);
                // 标记为未下载
                sharedPref.edit().putBoolean(key, false).commit();

                // 请求图片
                DeviceToken token = DeviceToken.load();
                // Without a stored device token, the query carries an empty device_token value.
                String deviceToken = (token == null ? "" : token.deviceToken);
                BaseMedia media = new BaseMedia();
                // The request URL goes in subtitle and the target path in title. The completion
                // callback decodes the file found at title.
                media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", application.getApiBaseUrl(), fileId, width, height, deviceToken);
                media.title = filename;

                // Item and holder are held weakly so a pending download keeps neither alive.
                // fileId is copied because it is reassigned above, and the anonymous class needs
                // an effectively final value.
                final WeakReference<MyPublishItem> itemRef = new WeakReference<>(this);
                final WeakReference<ViewHolder> holderRef = new WeakReference<ViewHolder>(holder);
                final int fileIdCopy = fileId;
                FileDownloadTask task = new FileDownloadTask() {

                    protected void onFileDownloaded(BaseMedia media) {
                        if(media != null && itemRef != null && itemRef.get() != null && holderRef != null && holderRef.get() != null) {
                            // Only a result whose type is 2 is decoded. Any other type leaves the
                            // thumbnail empty and the flag false.
                            if(media.type == 2) {
                                Bitmap b = BitmapUtils.decodeFile(media.title);
                                if (b != null) {
                                    // 标记为已下载
                                    SharedPreferences sharedPref = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                    sharedPref.edit().putBoolean(key, true).commit();

                                    // Checks the tag by identity. If the holder was rebound to
                                    // another lead meanwhile, the bitmap is still flagged and
                                    // cached but not shown in the wrong row.
                                    if(holderRef.get().ivDetail.getTag() == itemRef.get().tradelead) {
                                        holderRef.get().ivDetail.setImageBitmap(b);
                                    }

                                    // 将图片保存到缓存中
                                    BitmapCache.putBitmap(String.valueOf(fileIdCopy), width, height, b);
                                }
                            }
                        }
                    }

                    // AsyncTask runs onPostExecute on the main thread, so the view updates in
                    // onFileDownloaded happen there.
                    protected void onPostExecute(BaseMedia media) {
                        onFileDownloaded(media);
                    }
                };
                // Uses the shared thread pool so several row downloads run in parallel instead of
                // queueing on AsyncTask's serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
            }

        } else {
            holder.ivDetail.setImageBitmap(null);
        }
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.tv_price)
        public TextView tvPrice;

        @BindView(R.id.tv_content)
        public TextView tvContent;

        @BindView(R.id.iv_detail)
        public ImageView ivDetail;

        @BindView(R.id.tv_area)
        public TextView tvArea;

        @BindView(R.id.tv_count)
        public TextView tvCount;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // The row background is a ripple built from the light main background and grey 300,
            // replacing the layout's own background.
            Drawable d = DrawableUtils.createRipple(ContextCompat.getColor(view.getContext(), R.color.main_background_light),
                    ContextCompat.getColor(view.getContext(), R.color.material_color_grey_300), 0);
            view.setBackground(d);      // 设置背景
        }

        @Override
        public void onClick(View v) {

            int pos = getAdapterPosition();
            Activity activity = (Activity) v.getContext();
            MyPublishItem item = (MyPublishItem) adapter.getItem(pos);

            // The activity must host a NavigationFragment under navigation_fragment; the detail
            // page is pushed through it, and the lookup uses its current fragment manager.
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = navigationFragment.getCurrentManager();

            // 一个页面只能启动一次
            int tradeleadId = item.tradelead.getIntValue("id");
            // The tag joins the class name and the lead id; for example, id 7 gives the class name
            // followed by 7. An existing detail fragment for the same lead is reused instead of a
            // second one being created.
            String tagName = TradeleadDetailFragment.class.getName() + tradeleadId;
            TradeleadDetailFragment detailFragment = (TradeleadDetailFragment) manager.findFragmentByTag(tagName);
            if(detailFragment == null) {
                detailFragment = new TradeleadDetailFragment();
            }
            if(detailFragment != null) {

                Bundle args = new Bundle();
                args.putSerializable("tradelead", item.tradelead);
                // The whole lead JSON is passed as a serializable argument under the key
                // tradelead.
                detailFragment.setArguments(args);

                navigationFragment.pushFragment(detailFragment, tagName, true);
            }
        }
    }
}
