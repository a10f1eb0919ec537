/*
 * Shows one related company member as a list row, with portrait, display name, product and
 * trade-lead counts, and a follow-status icon. bindViewHolder fills the row. It takes the portrait
 * from the in-memory bitmap cache, then from a file saved earlier on disk, and otherwise starts a
 * background download that fills both caches. The ViewHolder styles the follow button and handles
 * clicks. A follow click sends a relation request and flips the member's idolFlag when it
 * succeeds. Any other handled click pushes a member-detail fragment. The item keeps the adapter
 * from its first bind so isLastItem can compare against the item count.
 */
package com.ixmenia.usercenter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.shop.MemberDetailFragment;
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
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RelatedUserListItem extends FlexibleItem<RelatedUserListItem.ViewHolder> {
    /**
     * Stays null until the first bindViewHolder call, so isLastItem returns false for any item
     * that has not been bound yet.
     */
    private FlexibleAdapter adapter = null;

    /**
     * Shared with the click handler, which flips idolFlag in place after a successful follow
     * request so the next bind draws the new icon.
     */
    public CompanyProfile member = null;

    public RelatedUserListItem(CompanyProfile member) {
        this.member = member;
    }

    @Override
    public int getLayoutId() {
        return R.layout.uc_item_related_user;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        if(this.adapter == null)
            this.adapter = adapter;

        MyApplication application = (MyApplication) holder.itemView.getContext().getApplicationContext();

        int tintSize = DisplayUtils.dpToPx(application, 24.0f);
        Bitmap tintBitmap;
        // Both flags give the friends icon, idolFlag alone gives the followed icon, and any other
        // case gives the plain follow icon, so followerFlag by itself shows as not followed.
        if(member.idolFlag && member.followerFlag) {
            tintBitmap = BitmapCache.loadResource(application.getResources(), R.drawable.fans_icon_friends, tintSize, tintSize);
        } else if(member.idolFlag) {
            tintBitmap = BitmapCache.loadResource(application.getResources(), R.drawable.fans_icon_followed, tintSize, tintSize);
        } else {
            tintBitmap = BitmapCache.loadResource(application.getResources(), R.drawable.fans_icon_follow, tintSize, tintSize);
        }

        holder.ivFollowStatus.setImageBitmap(tintBitmap);

        // Falls back from name to companyName when a value is null or only whitespace. The
        // empty-string case still calls setText so a recycled row does not keep the previous
        // member's title.
        if(member.name != null && member.name.trim().length() > 0)
            holder.tvTitle.setText(member.name);
        else if(member.companyName != null && member.companyName.trim().length() > 0)
            holder.tvTitle.setText(member.companyName);
        else
            holder.tvTitle.setText("");

        holder.tvSubTitle.setText(String.format("已发布%d个商品 %d条供求", member.productCount, member.tradeleadCount));

        // Tags the image view with this item so a download that finishes after the holder has been
        // reused for another item does not overwrite that item's portrait.
        holder.ivPortrait.setTag(R.id.iv_portrait, this);
        if(member.portraitFileId > 0) {
            int naturalSize = DisplayUtils.dpToPx(application, 40.f);
            // The key joins file id and pixel size, so a 40dp portrait at 3x density for file 57
            // gives "57_120_120". Each size of the same file is tracked separately in the
            // preferences.
            final String downloadKey = String.format("%d_%d_%d", member.portraitFileId, naturalSize, naturalSize);
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(member.portraitFileId), naturalSize, naturalSize);
            if(bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);
            } else {
                final MyApplication app = application;
                SharedPreferences downloaded = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // Creates a per-file directory, Images/<fileId>, in the cache. The size-specific
                // file below lives inside it.
                final String imagePath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", member.portraitFileId);
                File file = new File(imagePath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                final String filename = String.format("%s/%d_%d", imagePath, naturalSize, naturalSize);

                // The preference flag marks a portrait that was fully downloaded to disk before
                if (downloaded.getBoolean(downloadKey, false)) {
                    bitmap = BitmapUtils.decodeFile(filename);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(member.portraitFileId), naturalSize, naturalSize, bitmap);
                    }
                }

                // Reached both when no file was saved and when the saved file failed to decode.
                // The placeholder is shown and the flag is reset to false before downloading
                // again.
                if (bitmap == null) {
                    holder.ivPortrait.setImageBitmap(BitmapCache.loadResource(application.getResources(), R.drawable.default_portrait, 0, 0));
                    downloaded.edit().putBoolean(downloadKey, false).commit();

                    DeviceToken deviceToken = DeviceToken.load();
                    String device_token = "";
                    if (deviceToken != null) {
                        device_token = deviceToken.deviceToken;
                    }

                    BaseMedia media = new BaseMedia();
                    // The request asks the server for the image already scaled to naturalSize,
                    // matching the size part of the cache key. The device token is empty when none
                    // is stored.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), member.portraitFileId, naturalSize, naturalSize, device_token);
                    // FileDownloadTask reads the target path from title and the source URL from
                    // subtitle. The result's title is decoded as the saved file.
                    media.title = filename;

                    // Weak references let the row and holder be collected while the download runs.
                    // The callback then skips the result if either is gone.
                    final WeakReference<RelatedUserListItem> item = new WeakReference<>(this);
                    final WeakReference<RelatedUserListItem.ViewHolder> viewHolder = new WeakReference<>(holder);
                    new FileDownloadTask() {

                        protected void onDownloaded(BaseMedia result) {
                            if (result != null) {
                                if (item.get() == null || viewHolder.get() == null) {
                                    return;
                                }
                                // Only a result with type 2 is decoded. Other results leave the
                                // placeholder in place and the flag false, so the next bind tries
                                // the download again.
                                if (result.type == 2) {
                                    Bitmap bitmap = BitmapUtils.decodeFile(result.title);
                                    if (bitmap != null) {
                                        app.getSharedPreferences("downloaded", Context.MODE_PRIVATE)
                                                .edit().putBoolean(downloadKey, true).commit();

                                        // Compares against the tag set in bind. If the holder now
                                        // shows another item, the bitmap only goes to the caches,
                                        // so that item's later binds still find it.
                                        if (viewHolder.get().ivPortrait.getTag(R.id.iv_portrait) == item.get()) {
                                            viewHolder.get().ivPortrait.setImageBitmap(bitmap);
                                        }
                                        BitmapCache.putBitmap(String.valueOf(member.portraitFileId), naturalSize, naturalSize, bitmap);
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            onDownloaded(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }
            }
        } else {
            // Members without a portrait file id get the default image on a white background and
            // start no download.
            Bitmap bitmap = BitmapCache.loadResource(application.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bitmap);
            holder.ivPortrait.setBackgroundColor(0xffffffff);
        }
    }

    @Override
    public boolean isFirstItem(int position) {
        return position == 0;
    }

    @Override
    public boolean isLastItem(int position) {
        // Uses the adapter captured on first bind. A list of 5 items makes position 4 the last
        // one.
        return adapter != null && adapter.getItemCount() - 1 == position;
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_sub_title)
        public TextView tvSubTitle;
        @BindView(R.id.btn_follow)
        public Button btnFollow;
        @BindView(R.id.iv_follow_status)
        public ImageView ivFollowStatus;

        /**
         * Binds the views first, because the background setup below needs btnFollow to be
         * non-null.
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

            Context context = view.getContext();
            int cornerRadius = DisplayUtils.dpToPx(context, 4.0f);
            int pressedColor = ContextCompat.getColor(context, R.color.material_translucent_black_200);
            int strokeColor = ContextCompat.getColor(context, R.color.main_divider_light);
            // Both drawables share the same radius and 1px stroke. Only the fill changes between
            // the normal (transparent) state and the pressed (translucent black) state.
            GradientDrawable btnStates = DrawableUtils.createStrokedRect(cornerRadius, Color.TRANSPARENT, 1, strokeColor);
            GradientDrawable pressedStates = DrawableUtils.createStrokedRect(cornerRadius, pressedColor, 1, strokeColor);
            ViewCompat.setBackground(btnFollow, DrawableUtils.createStateList(btnStates, pressedStates));

            btnFollow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Assumes the row's context is an Activity hosting a NavigationFragment under
            // navigation_fragment. Detail fragments are pushed on that fragment's current manager.
            Activity activity = (Activity) v.getContext();
            MyApplication application = (MyApplication) activity.getApplicationContext();
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager = navigationFragment.getCurrentManager();

            // Reads the item before branching, because both the follow request and the detail
            // navigation need its member.
            final RelatedUserListItem item = (RelatedUserListItem) adapter.getItem(getAdapterPosition());

            if (v.getId() == R.id.btn_follow) {
                // A member id of zero or less counts as not logged in. The login overlay opens and
                // no request is sent.
                if (application.member.memberId <= 0) {
                    Intent intent = new Intent(activity, LoginOverlayerActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                } else if (NetworkUtil.isNetworkAvailable(activity)) {
                    // A click while a loading dialog is already showing does nothing. This keeps a
                    // second follow request from starting before the first one answers.
                    final Activity activity1 = LoadingDialogFragment.isLoadingShowing(activity) ? null : activity;
                    if (activity1 != null) {
                        LoadingDialogFragment.showLoading(activity1);
                        // The position is captured now, so the row refresh targets the row that
                        // was clicked, even if the holder is rebound before the response arrives.
                        final int position = getAdapterPosition();

                        final WeakReference<FlexibleAdapter> adapterWeakReference = new WeakReference<>(adapter);
                        final WeakReference<Activity> activityWeakReference = new WeakReference<>(activity1);
                        HttpTask httpTask = new HttpTask() {
                            protected void onResponse(HttpTask.HttpResponse response) {
                                // Any missing body, parse failure, missing key or non-positive
                                // result leaves updated at 0. That case is reported as a failure
                                // toast and the flag is not changed.
                                int updated = 0;
                                if (response != null && response.body != null) {
                                    try {
                                        JSONObject object = JSON.parseObject(response.body);
                                        if (object != null) {
                                            updated = object.getIntValue("result");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (updated > 0) {
                                    // Flips the local flag to match the action sent.
                                    // notifyItemChanged then rebinds the row, which redraws the
                                    // follow icon from the new flag.
                                    item.member.idolFlag = !item.member.idolFlag;

                                    FlexibleAdapter adapter = adapterWeakReference.get();
                                    if (adapter != null) {
                                        adapter.notifyItemChanged(position);
                                    }
                                } else {
                                    if (activityWeakReference.get() != null) {
                                        Toast.makeText(activityWeakReference.get(), "操作失败", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The loading dialog is dismissed on success and on failure alike,
                                // as long as the activity still exists.
                                if (activityWeakReference.get() != null) {
                                    LoadingDialogFragment.dismissLoading(activityWeakReference.get());
                                }
                            }

                            @Override
                            protected void onPostExecute(HttpTask.HttpResponse o) {
                                onResponse(o);
                            }
                        };

                        DeviceToken deviceToken = DeviceToken.load();
                        String device_token = "";
                        if (deviceToken != null) {
                            device_token = deviceToken.deviceToken;
                        }
                        String url = application.getWebBaseUrl() + "api/Membership/SetRelation";
                        HashMap<String, String> parameters = new HashMap<>();
                        try {
                            parameters.put("follower_id", Long.toString(application.member.memberId));
                            parameters.put("idol_id", Long.toString(item.member.memberId));
                            // Sends action 0 when the member is already followed (idolFlag true)
                            // and 1 when it is not, so each click toggles the relation.
                            parameters.put("action", Integer.toString(item.member.idolFlag ? 0 : 1));
                            parameters.put("device_type", "1");
                            parameters.put("device_token", device_token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest(url, parameters)
                                .setUserAgent(DeviceInfo.describeDevice());

                        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
                    }
                }
            } else {
                // The tag includes the member id. Clicking the same member again reuses a fragment
                // the manager already holds instead of creating a new one with fresh arguments.
                String tag = MemberDetailFragment.class.getName() + item.member.memberId;
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = new MemberDetailFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("member", item.member);
                    fragment.setArguments(args);
                }
                navigationFragment.pushFragment(fragment, tag, true);
            }
        }
    }
}
