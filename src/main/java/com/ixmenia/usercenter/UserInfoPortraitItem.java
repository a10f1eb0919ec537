/*
 * Renders the user's portrait row and starts a new portrait pick when the row is tapped. Binding
 * picks one of three image sources. The first is a portrait the fragment holds locally, shown with
 * its upload progress. The second is the profile's server file, looked up in the memory cache,
 * then in a disk file flagged in the "downloaded" preferences, and downloaded otherwise. The third
 * is a bundled placeholder. The ViewHolder keeps the same weak fragment reference and uses it to
 * open a file selector for one square-cropped image.
 */
package com.ixmenia.usercenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.fileselector.FileSelectorBuilder;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.progressbar.CircleProgressView;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class UserInfoPortraitItem extends AbstractSectionableItem {
    /**
     * Weak references, so a list item does not keep the fragment or profile alive; both must still
     * be reachable whenever the item binds, because they are dereferenced directly.
     */
    private WeakReference<UserInfoFragment> uploadTaskRef;
    private WeakReference<CompanyProfile> userInfoRef;

    public UserInfoPortraitItem(UserInfoFragment uploadTask, CompanyProfile userInfo, CommonSectionHeaderItem header) {
        super(header);
        this.uploadTaskRef = new WeakReference(uploadTask);
        this.userInfoRef = new WeakReference(userInfo);
    }

    @Override
    public int getLayoutId() {
        return R.layout.uc_item_userinfo_portrait;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this.uploadTaskRef, view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();
        MyApplication applicationContext = (MyApplication) context.getApplicationContext();
        // Portrait edge in pixels, used for both width and height; e.g. 66dp at density 2 gives
        // 132.
        int size = DisplayUtils.dpToPx(context, 66.0F);
        if (this.uploadTaskRef.get().portrait != null) {
            holder.ivPortrait.setImageBitmap(this.uploadTaskRef.get().portrait);
            // A negative progress means no upload is running. Otherwise the bar shows the
            // remaining part, e.g. progress 0.3 gives percent 30 and a bar value of 70.
            if (this.uploadTaskRef.get().uploadProgress >= 0.0d) {
                int percent = (int) ((this.uploadTaskRef.get().uploadProgress * 100.0d) + 0.5d);
                holder.uploadProgressBar.setProgress(100 - percent);
            } else {
                holder.uploadProgressBar.setProgress(0);
            }
        } else if (this.userInfoRef.get().portraitFileId > 0) {
            // Flag key in the "downloaded" preferences, e.g. file id 57 at 132px gives
            // "57_132_132".
            String key = String.format("%d_%d_%d", new Object[]{Integer.valueOf(this.userInfoRef.get().portraitFileId), Integer.valueOf(size), Integer.valueOf(size)});
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(this.userInfoRef.get().portraitFileId), size, size);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            } else {
                SharedPreferences sharePrefers = applicationContext.getSharedPreferences("downloaded", 0);
                String imageFileCacheFolder = FileUtils.createCacheDir("/Images/", applicationContext) + String.format("%d", new Object[]{Integer.valueOf(this.userInfoRef.get().portraitFileId)});
                File folder = new File(imageFileCacheFolder);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The disk copy lives in a per-file-id folder under the image cache dir, named by
                // size, e.g. ".../57/132_132".
                String bitmapFile = String.format("%s/%d_%d", new Object[]{imageFileCacheFolder, Integer.valueOf(size), Integer.valueOf(size)});
                // The disk file is decoded only when the flag says an earlier download finished; a
                // successful decode also fills the memory cache.
                if (sharePrefers.getBoolean(key, false)) {
                    bitmap = BitmapUtils.decodeFile(bitmapFile);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(this.userInfoRef.get().portraitFileId), size, size, bitmap);
                    }
                }
                if (bitmap == null) {
                    // The flag is cleared before downloading, so the file is trusted again only
                    // after a later download decodes.
                    sharePrefers.edit().putBoolean(key, false).commit();
                    DeviceToken token = DeviceToken.load();
                    String deviceToken;
                    if (token == null) {
                        deviceToken = "";
                    } else {
                        deviceToken = token.deviceToken;
                    }
                    BaseMedia varMedia2 = new BaseMedia();
                    // The download URL asks the API for file id, width and height, with device
                    // type 1 and the device token; subtitle carries that URL and title the local
                    // target path.
                    varMedia2.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", new Object[]{applicationContext.getApiBaseUrl(), Integer.valueOf(this.userInfoRef.get().portraitFileId), Integer.valueOf(size), Integer.valueOf(size), deviceToken});
                    varMedia2.title = bitmapFile;
                    // Weak references let the item and holder be released while the download runs;
                    // the result is applied only if both still exist.
                    WeakReference<UserInfoPortraitItem> weakItem = new WeakReference(this);
                    WeakReference<UserInfoPortraitItem.ViewHolder> weakHolder = new WeakReference(holder);
                    new FileDownloadTask() {
                        protected void download(BaseMedia media) {
                            // type 2 marks a finished download
                            if (media != null && weakItem.get() != null && weakHolder.get() != null && media.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if (bitmap != null) {
                                    // The flag is set only once the downloaded file actually
                                    // decodes.
                                    applicationContext.getSharedPreferences("downloaded", 0).edit().putBoolean(key, true).commit();
                                    weakHolder.get().ivPortrait.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(userInfoRef.get().portraitFileId), size, size, bitmap);
                                }
                            }

                        }

                        @Override
                        protected void onPostExecute(BaseMedia result) {
                            download(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{varMedia2});
                }
            }
            // Server portraits never show upload progress.
            holder.uploadProgressBar.setProgress(0);
        } else {
            Bitmap bmpPlaceholderPortrait = BitmapCache.loadResource(applicationContext.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bmpPlaceholderPortrait);
            // -1 as an ARGB int is opaque white.
            holder.ivPortrait.setBackgroundColor(-1);
            holder.uploadProgressBar.setProgress(0);
        }
    }

    /**
     * Adapter entry points delegate to the typed overloads.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        // The cast relies on the holder having come from createViewHolder above.
        bindViewHolder(adapter, (ViewHolder) viewHolder, position, payloads);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        private WeakReference<UserInfoFragment> uploadTaskRef;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.upload_progress_bar)
        public CircleProgressView uploadProgressBar;

        /**
         * The holder keeps the fragment weakly, like the item; the views are bound before the
         * ripple background is applied.
         */
        public ViewHolder(WeakReference<UserInfoFragment> uploadTask, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.uploadTaskRef = uploadTask;
            ButterKnife.bind(this, view);
            // Ripple background that goes from white to the light main background colour.
            ViewCompat.setBackground(view, DrawableUtils.createRipple(ContextCompat.getColor(view.getContext(), android.R.color.white), ContextCompat.getColor(view.getContext(), R.color.main_background_light), 0));
        }

        @Override
        public void onClick(View v) {
            // Opens the selector from the fragment with request code 1, limited to JPEG and PNG
            // images, with single selection, a 1:1 crop, compression and preview, and without
            // camera or video.
            FileSelectorBuilder.from(this.uploadTaskRef.get(), 1, 0, 0, 0).uri(MediaStore.Files.getContentUri("external")).mimeFilter("image/jpeg", 132, 0, 132, 0, 0, 0, 1024, 0).mimeFilter("image/png", 132, 0, 132, 0, 0, 0, 1024, 0).theme(R.style.FileSelector_Default).cropEnabled(true).singleSelect(true).cropAspectRatio(1, 1).showCamera(false).showVideo(false).showPreview(true).compress(true).start(1);
        }
    }
}
