/*
 * Shows one bulletin of the signed-in member as a row of a FlexibleAdapter list and handles that
 * row's actions. bindItem fills the row from the bulletin JSON and from the member held by
 * MyApplication. It loads the portrait and an optional media thumbnail from cached files, or else
 * by a background download, and a shared "downloaded" preferences file records which sized files
 * are complete. The ViewHolder sends arrow clicks to an action sheet. From there the user can open
 * the detail, or confirm a delete that asks the server to remove the bulletin and drops the row
 * once the server reports success.
 */
package com.ixmenia.bulletin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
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
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds the bulletin JSON as given, and every bind reads it afresh, so a rebind reflects any
 * change to it.
 */
public class MyBulletinItem extends FlexibleItem<MyBulletinItem.ViewHolder> {
    /**
     * Read for create_date, title, content, medias, create_by and id; the ViewHolder also hands it
     * whole to the detail fragment as an argument.
     */
    public JSONObject bulletin;

    public MyBulletinItem(JSONObject item) {
        bulletin = item;
    }

    @Override
    public int getLayoutId() {
        return R.layout.bulletin_my_item;
    }

    @Override
    public ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
        return new ViewHolder(itemView,adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        bindItem(adapter,holder,position,payloads);
    }

    /**
     * Sets every part of the row on each call because holders are reused for other items; the name
     * and portrait come from the signed-in member in MyApplication, not from the bulletin.
     */
    public void bindItem(final FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
        holder.tvMember.setText(app.member.name);

        // create_date must match this exact pattern; on a ParseException tvTime is not updated.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = dateFormat.parse(bulletin.getString("create_date"));
            holder.tvTime.setText(DisplayUtils.formatRelativeTime(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A portraitFileId of zero or less skips cache and download and shows the bundled default
        // portrait on a white background.
        if (app.member.portraitFileId > 0) {
            int width = DisplayUtils.dpToPx(app,40);
            int height = width;
            // The stamp names one file at one pixel size: if 40 dp comes to 120 px and
            // portraitFileId is 57, stamp is 57_120_120, the preferences flag is keyed by it, and
            // the file is 120_120 inside the directory cacheDir followed by 57.
            String stamp = String.format("%d_%d_%d", app.member.portraitFileId,width,height);

            // Memory cache first, then the file on disk, then the server
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(app.member.portraitFileId),width,height);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            } else {
                // Each stamp is set true here only after a downloaded file has decoded
                // successfully, so a flagged file can be read without asking the server.
                SharedPreferences sp = app.getSharedPreferences("downloaded",Context.MODE_PRIVATE);

                String cacheDir = FileUtils.createCacheDir("/Images/",app);
                String directory = cacheDir + String.format("%d",app.member.portraitFileId);
                File file = new File(directory);
                // Creates the per-file directory so the sized file at fullpath has a parent to be
                // written into.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String fullpath = String.format("%s/%d_%d",directory,width,height);
                if (sp.getBoolean(stamp,false)) {
                    bitmap = BitmapUtils.decodeFile(fullpath);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(app.member.portraitFileId),width,height,bitmap);
                    }
                }
                // Reached when the flag is unset or the flagged file failed to decode; clearing
                // the flag first keeps a failed or partial download from being trusted later,
                // since only a successful decode in the callback sets it back to true.
                if (bitmap == null) {
                    sp.edit().putBoolean(stamp,false).commit();
                    DeviceToken deviceToken = DeviceToken.load();
                    // Without a stored DeviceToken the request carries an empty device_token.
                    String token = deviceToken == null ? "" : deviceToken.deviceToken;
                    BaseMedia cloud = new BaseMedia();
                    // The URL asks for the image scaled to width by height; title tells the
                    // download task where to write it, and the callback decodes from result.title.
                    cloud.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),app.member.portraitFileId,width,height,token);
                    cloud.title = fullpath;
                    // Weak references let the task finish without keeping the item or holder
                    // alive; the callback ignores the result once either has been collected.
                    final WeakReference<MyBulletinItem> itemReference = new WeakReference<MyBulletinItem>(this);
                    final WeakReference<ViewHolder> holderReference = new WeakReference<ViewHolder>(holder);

                    new FileDownloadTask() {
                        protected void onDownloaded(BaseMedia result) {
                            if (result == null || itemReference.get() == null || holderReference.get() == null) return;
                            // Only a result whose type is 2 is decoded; any other result or a
                            // failed decode leaves the flag false, so the next bind downloads
                            // again.
                            if (result.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(result.title);
                                if (bitmap != null) {
                                    SharedPreferences sp = app.getSharedPreferences("downloaded",Context.MODE_PRIVATE);
                                    sp.edit().putBoolean(stamp,true).commit();
                                    holderReference.get().ivPortrait.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(app.member.portraitFileId),width,height,bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            // onPostExecute runs on the main thread, so onDownloaded can set the
                            // image view directly.
                            onDownloaded(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{cloud});
                }
            }
        } else {
            Bitmap bitmap = BitmapCache.loadResource(app.getResources(),R.drawable.default_portrait,0,0);
            holder.ivPortrait.setImageBitmap(bitmap);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }

        holder.tvTitle.setText(bulletin.getString("title"));
        holder.tvContent.setText(bulletin.getString("content"));

        // Clearing the tag first means a download still pending for this reused holder's previous
        // thumbnail fails the tag check when this row shows no thumbnail.
        holder.ivBulletin.setTag(null);
        JSONArray medias = bulletin.getJSONArray("medias");
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.ivBulletin.getLayoutParams();
        // Only the last type-1 media with a positive file_id gets a 75 dp slot with a 15 dp left
        // margin; every other case collapses the slot to zero width and margin.
        if (medias != null && medias.size() > 0) {
            // The last media of type 1 supplies the thumbnail
            JSONObject designatedMedia = null;
            for (int i=0;i<medias.size();i++) {
                JSONObject media = medias.getJSONObject(i);
                int type = media.getIntValue("type");
                if (type == 1) {
                    designatedMedia = media;
                }
            }
            int fileId = 0;
            if (designatedMedia != null) {
                fileId = designatedMedia.getIntValue("file_id");
            }
            if (fileId > 0) {
                layoutParams.leftMargin = DisplayUtils.dpToPx(holder.itemView.getContext(),15);
                layoutParams.width = DisplayUtils.dpToPx(holder.itemView.getContext(),75);
                holder.ivBulletin.setLayoutParams(layoutParams);

                Bitmap bitmap = null;
                int width = DisplayUtils.dpToPx(holder.itemView.getContext(),75);
                int height = DisplayUtils.dpToPx(holder.itemView.getContext(),75);
                // The stamp is also stored as the view tag, marking which thumbnail this holder
                // currently expects.
                final String stamp = String.format("%d_%d_%d",fileId,width,height);
                holder.ivBulletin.setTag(stamp);
                String cacheDir = FileUtils.createCacheDir("/Images/",app);
                String directory = cacheDir + String.format("%d",fileId);
                File file = new File(directory);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String fullpath = String.format("%s/%d_%d",directory,width,height);
                final SharedPreferences sp = app.getSharedPreferences("downloaded",Context.MODE_PRIVATE);
                // The thumbnail starts from the flagged disk file; BitmapCache is only written
                // here, keyed by file id and size.
                if (sp.getBoolean(stamp,false)) {
                    bitmap = BitmapUtils.decodeFile(fullpath);
                    if (bitmap != null) {
                        holder.ivBulletin.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(fileId),width,height,bitmap);
                    }
                }
                if (bitmap == null) {
                    // Same reset as for the portrait: the flag turns true only once the callback
                    // decodes the downloaded file.
                    sp.edit().putBoolean(stamp,false).commit();
                    DeviceToken deviceToken = DeviceToken.load();
                    String token = deviceToken == null ? "" : deviceToken.deviceToken;
                    BaseMedia cloud = new BaseMedia();
                    cloud.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),fileId,width,height,token);
                    cloud.title = fullpath;
                    final WeakReference<MyBulletinItem> itemReference = new WeakReference<MyBulletinItem>(this);
                    final WeakReference<ViewHolder> holderReference = new WeakReference<ViewHolder>(holder);
                    // fileId is reassigned above, so this final copy is what the anonymous task
                    // can capture.
                    final int fileid = fileId;
                    new FileDownloadTask() {
                        protected void onDownloaded(BaseMedia result) {
                            if (result == null || itemReference.get() == null || holderReference.get() == null) return;
                            // If the holder has since been rebound, its tag holds another stamp or
                            // null, and this late result is neither shown, flagged nor cached.
                            if (!stamp.equals(holderReference.get().ivBulletin.getTag())) return;
                            if (result.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(result.title);
                                if (bitmap != null) {
                                    SharedPreferences sp = app.getSharedPreferences("downloaded",Context.MODE_PRIVATE);
                                    sp.edit().putBoolean(stamp,true).commit();
                                    holderReference.get().ivBulletin.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(fileid),width,height,bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            onDownloaded(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{cloud});
                }
            } else {
                layoutParams.leftMargin = 0;
                layoutParams.width = 0;
                holder.ivBulletin.setLayoutParams(layoutParams);
            }
        } else {
            layoutParams.leftMargin = 0;
            layoutParams.width = 0;
            holder.ivBulletin.setLayoutParams(layoutParams);
        }

        // Only the author gets the options arrow
        int createBy = bulletin.getIntValue("create_by");
        // A create_by of 0 never shows the arrow, even if memberId were 0; otherwise it must equal
        // the signed-in member's id.
        if (createBy > 0 && createBy == app.member.memberId) {
            holder.flArrow.setVisibility(View.VISIBLE);
        } else {
            holder.flArrow.setVisibility(View.GONE);
        }
    }

    /**
     * The row view fields are filled by ButterKnife.bind in the constructor and cannot be used
     * before it has run.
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
        @BindView(R.id.iv_bulletin)
        public ImageView ivBulletin;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_content)
        public TextView tvContent;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this,view);

            // The arrow gets this holder as its listener, so its clicks reach onClick below and
            // open the action sheet.
            flArrow.setOnClickListener(this);
        }

        /**
         * Pushes a detail fragment onto the current stack of the NavigationFragment that the
         * activity must host under R.id.navigation_fragment.
         */
        private void openBulletinDetail(Activity activity, MyBulletinItem item) {
            NavigationFragment fragmentNavigation = (NavigationFragment)
                    activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fm = fragmentNavigation.getCurrentManager();

            // Reuse the detail fragment already added for this bulletin, if any
            int id = item.bulletin.getIntValue("id");
            // The tag joins the class name and the bulletin id, so id 42 gives the class name
            // followed by 42. Opening the same bulletin again finds the fragment already added and
            // pushes it, instead of building a new one with the bulletin as argument.
            String tag = BulletinDetailFragment.class.getName() + id;
            BulletinDetailFragment fragment = (BulletinDetailFragment)fm.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new BulletinDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("bulletin",item.bulletin);
                fragment.setArguments(bundle);
            }
            fragmentNavigation.pushFragment(fragment, tag);
        }

        @Override
        public void onClick(View view) {
            // The item is fetched at the holder's adapter position at click time, so the actions
            // apply to the bulletin now shown in this row.
            final int position = getAdapterPosition();
            final MyBulletinItem item = (MyBulletinItem)adapter.getItem(position);
            final Activity activity = (Activity)view.getContext();
            // The dialog callbacks hold only this weak reference to the activity and return
            // without acting once it is gone.
            final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
            if (view == flArrow) {
                ArrayList<ActionSheetDialog.ActionSheetItem> others = new ArrayList<ActionSheetDialog.ActionSheetItem>();
                others.add(new ActionSheetDialog.ActionSheetItem("查看", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activityWeakReference == null || activityWeakReference.get() == null) return;
                        openBulletinDetail(activityWeakReference.get(),item);
                    }
                }));

                // The destructive entry opens a confirmation dialog; only its positive button
                // starts the delete request.
                ActionSheetDialog.ActionSheetItem destruct = new ActionSheetDialog.ActionSheetItem("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activityWeakReference == null || activityWeakReference.get() == null) return;
                        AlertDialogFragment dialogFragment = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message","确定要删除吗？");
                        bundle.putSerializable("negative_title","取消");
                        bundle.putSerializable("positive_title","确定");
                        dialogFragment.setArguments(bundle);
                        dialogFragment.setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A collected activity or any button other than BUTTON_POSITIVE
                                // cancels the delete.
                                if (activityWeakReference == null || activityWeakReference.get() == null || i != DialogInterface.BUTTON_POSITIVE) return;
                                DeviceToken deviceToken = DeviceToken.load();
                                String token = deviceToken == null ? "" : deviceToken.deviceToken;

                                int id = item.bulletin.getIntValue("id");
                                MyApplication app = (MyApplication)activityWeakReference.get().getApplicationContext();
                                // The request sends member_id, the bulletin id, device_type 1 and
                                // the device token, which is empty without a stored DeviceToken,
                                // to DelBulletin under the API base URL.
                                String address = app.getApiBaseUrl() + "api/Bulletin/DelBulletin";
                                HashMap<String,String> params = new HashMap<String,String>();
                                try {
                                    params.put("member_id", Long.toString(app.member.memberId));
                                    params.put("id", Integer.toString(id));
                                    params.put("device_type", Integer.toString(1));
                                    params.put("device_token", token);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest(address, params)
                                        .setUserAgent(DeviceInfo.describeDevice());
                                new HttpTask() {
                                    // The row goes away once the server answers that the bulletin
                                    // is deleted
                                    protected void onResponse(HttpTask.HttpResponse response) {
                                        JSONObject reply = JsonUtils.parseJson(response.body);
                                        // A null reply or a result of zero or less leaves the row
                                        // in place.
                                        if (reply == null || JsonUtils.getInt(reply, "result") <= 0) return;
                                        // The position is looked up again because rows may have
                                        // moved while the request ran; a negative position means
                                        // the item is no longer in the adapter.
                                        int current = adapter.getGlobalPositionOf(item);
                                        if (current >= 0) adapter.removeItem(current);
                                    }

                                    @Override
                                    protected void onPostExecute(HttpTask.HttpResponse o) {
                                        // Runs on the main thread, where changing the adapter is
                                        // allowed.
                                        onResponse(o);
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{httpRequest});
                            }
                        });
                        dialogFragment.show(activityWeakReference.get().getFragmentManager(), AlertDialogFragment.class.getName());
                    }
                });

                // The sheet takes the view entry in the others list and the delete entry as
                // destruct, both passed through the Bundle as serializable values.
                ActionSheetDialogFragment fragmentDialog = new ActionSheetDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("others",others);
                bundle.putSerializable("destruct",destruct);
                fragmentDialog.setArguments(bundle);
                fragmentDialog.show(activity.getFragmentManager(), ActionSheetDialogFragment.class.getName());
            } else {
                // A click on any view other than the arrow opens the detail directly.
                openBulletinDetail(activity,item);
            }
        }
    }
}
