/*
 * Renders one bulletin, held as a JSON object, as a list row with title, content, relative
 * creation time and an optional thumbnail taken from its media entries. The thumbnail is read from
 * a disk file when a shared-preferences flag says an earlier download succeeded, and otherwise it
 * is fetched by a FileDownloadTask on the thread pool. The ImageView's tag holds the current cache
 * key, and a finished download is shown only if the tag still matches, so recycled holders keep
 * their own image. The adapter kept on first bind drives isAttachedToPrevious and
 * isAttachedToNext, and a row click pushes a detail fragment for the bulletin.
 */
package com.ixmenia.bulletin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.shop.MemberDetailSectionHeaderItem;
import com.ixmenia.tradelead.TradeleadDetailFragment;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BulletinItem extends SectionableItem {
    /**
     * The keys read from it are title, content, create_date, medias and id.
     */
    public JSONObject bulletin;
    /**
     * Stays null until the first bind, and until then both isAttached methods return false.
     */
    private FlexibleAdapter adapter = null;

    public BulletinItem(MemberDetailSectionHeaderItem header, JSONObject bulletin) {
        super(header);
        this.bulletin = bulletin;
    }

    @Override
    public int getLayoutId() {
        return R.layout.bulletin_item;
    }

    @Override
    public int getSpanSize(int ver, int hor) {
        return ver;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast fails with ClassCastException if the holder is not this item's own ViewHolder
        // type.
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Only the first adapter seen is kept, and later binds never replace it.
        if (this.adapter == null) {
            this.adapter = adapter;
        }

        holder.tvTitle.setText(this.bulletin.getString("title"));
        holder.tvContent.setText(this.bulletin.getString("content"));

        // create_date must match this exact pattern. A missing or differently shaped value throws
        // and is caught below, leaving tvTime with whatever text the holder already had.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(this.bulletin.getString("create_date"));
            holder.tvTime.setText(DisplayUtils.formatRelativeTime(date));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        JSONArray medias = this.bulletin.getJSONArray("medias");
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.ivBulletin.getLayoutParams();
        final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
        // With no media at all, the image is collapsed to zero width with no margin.
        if (medias == null || medias.size() <= 0) {
            layoutParams.leftMargin = 0;
            layoutParams.width = 0;
            holder.ivBulletin.setLayoutParams(layoutParams);
        } else {
            // The last image (1) or video (2) entry is used as the thumbnail
            JSONObject media = null;
            // The loop keeps the last matching entry, so types [1, 3, 2] select the type-2 entry.
            for (int i = 0; i < medias.size(); i++ ) {
                JSONObject itemMedia = medias.getJSONObject(i);
                if (itemMedia.getIntValue("type") == 1 || itemMedia.getIntValue("type") == 2){
                    media = itemMedia;
                }
            }

            // fileId stays 0 when nothing matched or file_id is absent, and that case also
            // collapses the image in the final else.
            int fileId = 0;
            int type = 0;
            if(media != null){
                fileId = media.getIntValue("file_id");
                type = media.getIntValue("type");
            }

            if (fileId > 0) {
                // The thumbnail slot is 114 by 74 dp with a 15 dp left margin, and the decoded
                // size uses the same pixel values.
                layoutParams.leftMargin = DisplayUtils.dpToPx(holder.itemView.getContext(), 15.0F);
                layoutParams.width = DisplayUtils.dpToPx(holder.itemView.getContext(), 114.0F);
                holder.ivBulletin.setLayoutParams(layoutParams);

                Bitmap bitmap = null;
                final int width = DisplayUtils.dpToPx(holder.itemView.getContext(), 114.0F);
                final int height = DisplayUtils.dpToPx(holder.itemView.getContext(), 74.0F);
                String cacheKvKey;
                // Image keys are fileId_width_height and video keys add an ss_ prefix, so file 42
                // at 342 by 222 gives "42_342_222" or "ss_42_342_222".
                if(type == 1) {
                    cacheKvKey = String.format("%d_%d_%d", fileId, width, height);
                }else{
                    cacheKvKey = String.format("ss_%d_%d_%d", fileId, width, height);
                }

                String fileDir;
                // Each file gets its own folder under the Images or Videos cache dir, and the file
                // name inside repeats the size part of the key.
                if(type == 1) {
                    fileDir = FileUtils.createCacheDir("/Images/", app) + String.format("%d", fileId);
                }else{
                    fileDir = FileUtils.createCacheDir("/Videos/", app) + String.format("%d", fileId);
                }
                File dir = new File(fileDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filename;
                if(type == 1) {
                    filename = String.format("%s/%d_%d", fileDir, width, height);
                }else{
                    filename = String.format("%s/ss_%d_%d", fileDir, width, height);
                }
                final String downloadKey = cacheKvKey;
                // The tag records which thumbnail this holder should show now, and the download
                // callback compares against it.
                holder.ivBulletin.setTag(downloadKey);
                SharedPreferences sharedPreferences = app.getSharedPreferences("downloaded", Activity.MODE_PRIVATE);
                // The flag is true only after an earlier download decoded successfully, so a false
                // or missing flag means the disk file can't be used.
                boolean isDownloaded = sharedPreferences.getBoolean(downloadKey, false);
                if (isDownloaded) {
                    bitmap = BitmapUtils.decodeFile(filename);
                    if (bitmap != null) {
                        holder.ivBulletin.setImageBitmap(bitmap);
                        // A cached bitmap is also stored in BitmapCache under the file id and
                        // size.
                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bitmap);
                    }
                }

                // On a miss or a failed decode, the old image is cleared and the flag is reset
                // before a fresh download starts.
                if (bitmap == null) {
                    holder.ivBulletin.setImageDrawable(null);
                    sharedPreferences.edit().putBoolean(downloadKey, false).commit();

                    DeviceToken deviceToken = DeviceToken.load();
                    // Without a stored DeviceToken, the URL carries an empty token.
                    String token = deviceToken == null ? "" : deviceToken.deviceToken;
                    final BaseMedia bm = new BaseMedia();
                    // Locale.US keeps the formatted numbers in ASCII digits, whatever the device
                    // locale.
                    if(type == 1) {
                        bm.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), fileId, width, height, token);
                    }else{
                        bm.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), fileId, width, height, token);
                    }
                    // title carries the target file path, and the callback decodes result.title
                    // from that path.
                    bm.title = filename;

                    // Weak references keep a pending task from holding the item or the holder
                    // alive, and if either is collected the result is dropped.
                    final WeakReference<BulletinItem> itemReference = new WeakReference<BulletinItem>(this);
                    final WeakReference<ViewHolder> holderReference = new WeakReference<ViewHolder>(holder);
                    final int id = fileId;
                    // THREAD_POOL_EXECUTOR lets several thumbnails load in parallel, and
                    // onPostExecute runs on the main thread, so touching views there is allowed.
                    new FileDownloadTask() {
                        @Override
                        protected void onPostExecute(BaseMedia result) {
                            download(result);
                        }

                        protected void download(BaseMedia bm){
                            // Skips null results and any holder that was rebound to another key
                            // while the download ran.
                            if (bm != null && itemReference.get() != null && holderReference.get() != null
                                    && downloadKey.equals(holderReference.get().ivBulletin.getTag())) {
                                // 2 marks a finished download
                                if(bm.type == 2) {
                                    // The flag turns true only if the file decodes, so the next
                                    // bind reads from disk instead of downloading.
                                    Bitmap bitmap = BitmapUtils.decodeFile(bm.title);
                                    if (bitmap != null) {
                                        SharedPreferences sharedPreferences = app.getSharedPreferences("downloaded", Activity.MODE_PRIVATE);
                                        sharedPreferences.edit().putBoolean(downloadKey, true).commit();

                                        holderReference.get().ivBulletin.setImageBitmap(bitmap);
                                        BitmapCache.putBitmap(String.valueOf(id), width, height, bitmap);
                                    }
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bm);
                }
            }else{
                // Media exists, but no image or video entry with a file id does.
                layoutParams.leftMargin = 0;
                layoutParams.width = 0;
                holder.ivBulletin.setLayoutParams(layoutParams);
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public boolean isAttachedToPrevious(int position) {
        // True at position 0 or when the previous item is also a BulletinItem, so a header just
        // before it makes this false.
        boolean first = adapter == null ? false : position == 0 ? true : adapter.getItem(position - 1) instanceof BulletinItem;
        return first;
    }

    public boolean isAttachedToNext(int position) {
        // True at the last position or when the next item is also a BulletinItem.
        boolean last = adapter == null ? false : position == adapter.getItemCount() - 1 ? true : adapter.getItem(position + 1) instanceof BulletinItem;
        return last;
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_bulletin)
        public ImageView ivBulletin;

        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.tv_content)
        public TextView tvContent;

        @BindView(R.id.tv_time)
        public TextView tvTime;

        @BindView(R.id.tv_count)
        public TextView tvCount;

        public ViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);
            // Fills the @BindView fields through the generated ViewBinding class.
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void onClick(View view) {
            // During removal or a pending layout, the holder has no adapter position and the click
            // is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            BulletinItem item = (BulletinItem)adapter.getItem(position);
            // The navigation fragment is found in the activity's fragment manager, and its current
            // manager is the one searched for an existing detail page.
            NavigationFragment navigationFragment = (NavigationFragment)(((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.navigation_fragment));
            FragmentManager fragmentManager = navigationFragment.getCurrentManager();

            int bulletinId = item.bulletin.getIntValue("id");
            // The tag is the class name plus the bulletin id, so id 17 gives
            // "...BulletinDetailFragment17" and reopening that bulletin reuses the same fragment.
            String bulletinDetailTag = BulletinDetailFragment.class.getName() + bulletinId;
            BulletinDetailFragment bulletinDetailFragment = (BulletinDetailFragment)fragmentManager.findFragmentByTag(bulletinDetailTag);

            // Only a newly built fragment receives the bulletin as a Serializable argument under
            // "bulletin".
            if(bulletinDetailFragment == null){
                bulletinDetailFragment = new BulletinDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("bulletin", item.bulletin);
                bulletinDetailFragment.setArguments(bundle);
            }
            navigationFragment.pushFragment(bulletinDetailFragment, bulletinDetailTag, true);
        }
    }
}
