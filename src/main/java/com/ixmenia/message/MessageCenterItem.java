/*
 * Shows one conversation in the message-center list and opens it when tapped. memberJson supplies
 * the partner's name, latest message, latest time and portrait. A row with a non-positive
 * member_id shows the launcher icon and a visible arrow. Portraits load through the same three
 * tiers as chat rows: memory cache, a disk file flagged in the "downloaded" preferences, then a
 * background download. The view's tag is checked so a late result only appears on the row that
 * started it. Tapping position 0 pushes the message list and any other position pushes a chat with
 * that row's member, reusing a fragment by tag when one exists.
 */
package com.ixmenia.message;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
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
import com.solbetec.util.FileUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageCenterItem extends FlexibleItem<MessageCenterItem.ViewHolder> {

    /**
     * Keys read: member_name, latest_time (optional), latest_message, member_id and
     * portrait_file_id.
     */
    public JSONObject memberJson;

    public MessageCenterItem(JSONObject memberJson) {
        this.memberJson = memberJson;
    }

    @Override
    public int getLayoutId() {
        return R.layout.message_center_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * The adapter is captured on the first bind and used only by isDraggable; it stays null until
     * some bind happens.
     */
    private FlexibleAdapter adapter = null;
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        if (this.adapter == null)
            this.adapter = adapter;
        // Marks which item the portrait view is bound to, so a late download for another item is not shown.
        holder.ivPortrait.setTag(this);

        MyApplication application = (MyApplication)holder.itemView.getContext().getApplicationContext();
        holder.tvTitle.setText(memberJson.getString("member_name"));
        // Cleared first so that a row without latest_time, or with a value that fails to parse,
        // shows no time rather than the recycled row's time.
        holder.tvTime.setText(null);
        if (memberJson.containsKey("latest_time")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = dateFormat.parse(memberJson.getString("latest_time"));
                String relativeTime = DisplayUtils.formatRelativeTime(date);
                holder.tvTime.setText(relativeTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        holder.tvSubTitle.setText(memberJson.getString("latest_message"));
        int memberId = memberJson.getIntValue("member_id");
        // Rows with a positive member_id show a portrait and hide the arrow; all other rows show
        // the launcher icon and the arrow.
        if (memberId > 0) {
            int portraitFileId = memberJson.getIntValue("portrait_file_id");
            if (portraitFileId > 0) {
                // Portraits here are 44 dp square, so they are cached apart from the 40 dp chat
                // portraits of the same file. At density 2 the keys are 7_88_88 versus 7_80_80.
                int width = DisplayUtils.dpToPx(application, 44.0F), height = width;
                final long portraitIdCopy = portraitFileId;
                final String cacheKey = String.format("%d_%d_%d", portraitFileId, width, height);
                // Memory cache first, then the flagged disk file, then a download, as in the chat
                // rows.
                Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(portraitFileId), width, height);
                if (bitmap != null) {
                    holder.ivPortrait.setImageBitmap(bitmap);

                } else {
                    SharedPreferences downloadedPrefs = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                    String symbolVolume = "/Images/";
                    String subpath = FileUtils.createCacheDir(symbolVolume, application) +
                            String.format("%d", portraitFileId);
                    File dir = new File(subpath);
                    if (!dir.exists())
                        dir.mkdirs();

                    String localPath = String.format("%s/%d_%d",
                            subpath, width, height);
                    // A flagged file is decoded and promoted to the memory cache; an unflagged or
                    // unreadable file falls through to a download.
                    boolean existed = downloadedPrefs.getBoolean(cacheKey, false);
                    if (existed) {
                        bitmap = BitmapUtils.decodeFile(localPath);
                        if (bitmap != null) {
                            holder.ivPortrait.setImageBitmap(bitmap);

                            BitmapCache.putBitmap(String.valueOf(portraitFileId), width, height, bitmap);
                        }
                    }
                    if (bitmap == null) {
                        // Clears the recycled image so the previous member's portrait is not shown
                        // while this one downloads.
                        holder.ivPortrait.setImageDrawable(null);
                        // The flag goes false before downloading and becomes true only once the
                        // new file decodes.
                        downloadedPrefs.edit().putBoolean(cacheKey, false).commit();

                        DeviceToken deviceToken = DeviceToken.load();
                        // An absent device token is sent as an empty value.
                        String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
                        BaseMedia localImage = new BaseMedia();
                        localImage.subtitle =
                                String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                                        application.getApiBaseUrl(),
                                        portraitFileId,
                                        width, height,
                                        deviceTokenString);
                        localImage.title = localPath;

                        // Weak references keep the pending download from holding the item or
                        // holder; the callback returns early if either has been collected.
                        WeakReference ref = new WeakReference<>(this);
                        final WeakReference holderRef = new WeakReference<>(holder);

                        // Runs on the thread pool so that several rows can download at the same
                        // time.
                        new FileDownloadTask() {
                            protected void processResult(BaseMedia mc){
                                if (mc == null || ref.get() == null || holderRef.get() == null) return;
                                // Only a non-null result whose type is 2 is used.
                                if (mc.type != 2) return;

                                Bitmap bitmap = BitmapUtils.decodeFile(mc.title);
                                if (bitmap != null) {
                                    SharedPreferences downloadedPrefs = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                    downloadedPrefs.edit().putBoolean(cacheKey, true).commit();

                                    ViewHolder holder = (ViewHolder)holderRef.get();
                                    // The tag is set on every bind, so it still equals this item
                                    // only if the holder was not rebound meanwhile. Otherwise the
                                    // bitmap is flagged and cached but not shown.
                                    if (holder.ivPortrait.getTag() == ref.get())
                                        holder.ivPortrait.setImageBitmap(bitmap);

                                    BitmapCache.putBitmap(String.valueOf(portraitIdCopy), width, height, bitmap);
                                }
                            }

                            @Override
                            protected void onPostExecute(BaseMedia param) {
                                processResult(param);
                            }

                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localImage);
                    }
                }
            } else {
                // A positive member with no portrait id gets the bundled default image on a white
                // background.
                Bitmap bitmap = BitmapCache.loadResource(application.getResources(), R.drawable.default_portrait, 0, 0);
                holder.ivPortrait.setImageBitmap(bitmap);
                holder.ivPortrait.setBackgroundColor(Color.WHITE);
            }
            holder.ivArrow.setVisibility(View.INVISIBLE);
        } else {
            holder.ivPortrait.setImageResource(R.mipmap.ic_launcher);
            holder.ivArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isSwipeable(int position) {
        // Only the first row can be swiped.
        return position == 0;
    }

    @Override
    public boolean isDraggable(int position) {
        // Only the second-to-last position can be dragged; with 5 items that is position 3.
        // Returns false until this item has been bound once.
        return adapter != null && position == adapter.getItemCount() - 2;
    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_time)
        public TextView tvTime;
        @BindView(R.id.tv_sub_title)
        public TextView tvSubTitle;
        @BindView(R.id.iv_arrow)
        public ImageView ivArrow;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }

        @Override
        public void onClick(View v) {
            // Assumes the row's context is an Activity holding a NavigationFragment with id
            // navigation_fragment; fragments are looked up in that fragment's current manager.
            Activity activity = (Activity)v.getContext();
            MyApplication application = (MyApplication)activity.getApplicationContext();

            NavigationFragment navFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager = navFragment.getCurrentManager();
            int itemPosition = getAdapterPosition();
            MessageCenterItem messageCenterItem = (MessageCenterItem)adapter.getItem(itemPosition);
            // Position decides the target, not member_id: the first row opens the message list
            // whatever its data.
            if (itemPosition == 0) {
                // Push Message Fragment
                String tag = MessageFragment.class.getName();
                // A fragment already registered under this tag is reused; otherwise a new one is
                // created and pushed.
                MessageFragment fragment = (MessageFragment)fragmentManager.findFragmentByTag(tag);
                if (fragment == null)
                    fragment = new MessageFragment();
                navFragment.pushFragment(fragment, tag);

            } else {
                // Push Chat Fragment

                int memberId = messageCenterItem.memberJson.getIntValue("member_id");
                // The tag is per member, for example "com.ixmenia.message.ChatFragment42", so
                // each member gets its own chat fragment.
                String tag = ChatFragment.class.getName() + String.valueOf(memberId);
                ChatFragment fragment = (ChatFragment)fragmentManager.findFragmentByTag(tag);
                // Arguments are built only for a new fragment, passing the member's id, name and
                // portrait id under the key chater. A reused fragment keeps the profile it was
                // created with.
                if (fragment == null) {

                    fragment = new ChatFragment();
                    Bundle args = new Bundle();
                    CompanyProfile profile = new CompanyProfile();
                    profile.memberId = memberId;
                    profile.name = messageCenterItem.memberJson.getString("member_name");
                    profile.portraitFileId = messageCenterItem.memberJson.getIntValue("portrait_file_id");
                    args.putSerializable("chater", profile);
                    fragment.setArguments(args);
                }

                navFragment.pushFragment(fragment, tag, true);
            }
        }
    }
}
