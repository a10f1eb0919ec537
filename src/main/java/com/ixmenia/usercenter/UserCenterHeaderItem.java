/*
 * Shows the user-center header at the top of a flexible list and routes its taps. When bindHolder
 * runs, it reads the shared member on the application object: a logged-out member shows
 * placeholders, and a logged-in member shows the name, counts, plan labels and a portrait. The
 * portrait comes from the bitmap cache first, then from a file recorded as downloaded in shared
 * preferences, and then from a background download that writes both stores back. An optional
 * external ImageView, held weakly, mirrors every portrait the header shows. Taps on the holder
 * push settings, profile or related-user fragments onto the activity's navigation fragment, or
 * open the login overlay.
 */
package com.ixmenia.usercenter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.system.SettingFragment;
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
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class UserCenterHeaderItem extends FlexibleItem implements View.OnClickListener
{
    /**
     * The holder is its own click listener for the four tappable containers, so all navigation
     * happens in its onClick.
     */
    public static class ViewHolder extends FlexibleViewHolder
    {
        @BindView(R.id.tv_unlogin)
        public TextView tvUnlogin;
        @BindView(R.id.tv_name)
        public TextView tvName;
        @BindView(R.id.tv_follower)
        public TextView tvFollower;
        @BindView(R.id.tv_idol)
        public TextView tvIdol;
        @BindView(R.id.tv_year)
        public TextView tvYear;
        @BindView(R.id.tv_half_year)
        public TextView tvHalfYear;
        @BindView(R.id.tv_season)
        public TextView tvSeason;
        @BindView(R.id.tv_month)
        public TextView tvMonth;
        @BindView(R.id.rl_portrait)
        public RelativeLayout rlPortraitContainer;
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.ll_setting)
        public LinearLayout llSetting;
        @BindView(R.id.ll_follower)
        public LinearLayout llFollower;
        @BindView(R.id.ll_idol)
        public LinearLayout llIdol;

        public ViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);
            // Fields stay null until bound, so binding has to come before the listener and
            // background setup below.
            ButterKnife.bind(this, view);

            llSetting.setOnClickListener(this);
            rlPortraitContainer.setOnClickListener(this);
            llFollower.setOnClickListener(this);
            llIdol.setOnClickListener(this);

            // Header height keeps a 375:220 ratio to the screen width
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            ViewGroup.LayoutParams paramsHeader = view.getLayoutParams();
            // For a screen 1080 px wide, the height is 1080 × 220 / 375 = 633.6, cast down to 633
            // px.
            paramsHeader.height = (int) (metrics.widthPixels * 220.0f / 375.0f);
            view.setLayoutParams(paramsHeader);
            int colorStrokeWhite;
            Drawable drawable;
            // Each plan label gets a 10dp rounded colored background only when it has none, so a
            // background set in the layout is kept.
            if (tvYear.getBackground() == null)
            {
                colorStrokeWhite = ContextCompat.getColor(view.getContext(), R.color.material_color_red_900);
                drawable = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(view.getContext(), 10), colorStrokeWhite);
                ViewCompat.setBackground(tvYear, drawable);
            }
            if (tvHalfYear.getBackground() == null)
            {
                colorStrokeWhite = ContextCompat.getColor(view.getContext(), R.color.material_color_light_blue_700);
                drawable = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(view.getContext(), 10), colorStrokeWhite);
                ViewCompat.setBackground(tvHalfYear, drawable);
            }
            if (tvSeason.getBackground() == null)
            {
                colorStrokeWhite = ContextCompat.getColor(view.getContext(), R.color.material_color_purple_500);
                drawable = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(view.getContext(), 10), colorStrokeWhite);
                ViewCompat.setBackground(tvSeason, drawable);
            }
            if (tvMonth.getBackground() == null)
            {
                colorStrokeWhite = ContextCompat.getColor(view.getContext(), R.color.material_color_green_500);
                drawable = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(view.getContext(), 10), colorStrokeWhite);
                ViewCompat.setBackground(tvMonth, drawable);
            }
        }

        @Override
        public void onClick(View view)
        {
            // Requires the item view's context to be an Activity that hosts a NavigationFragment
            // under navigation_fragment; the current manager of that fragment is searched for
            // existing instances.
            Activity activity = (Activity)view.getContext();
            MyApplication app = (MyApplication) activity.getApplicationContext();
            NavigationFragment navigationFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager = navigationFragment.getCurrentManager();

            if (view.getId() == R.id.ll_setting)
            {
                String tag = SettingFragment.class.getName();
                // An instance already in the manager under the class-name tag is pushed again
                // instead of a new one.
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null)
                {
                    fragment = new SettingFragment();
                }
                navigationFragment.pushFragment(fragment, tag);
            }
            else if (view.getId() == R.id.rl_portrait)
            {
                // A memberId above zero counts as logged in, the same test bindHolder uses;
                // otherwise the login overlay slides in while the current activity stays fixed.
                if (app.member.memberId > 0)
                {
                    String tag = UserInfoFragment.class.getName();
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment == null)
                    {
                        fragment = new UserInfoFragment();
                    }
                    navigationFragment.pushFragment(fragment, tag, true);
                }
                else
                {
                    Intent intent = new Intent(activity, LoginOverlayerActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
                }
            }
            else if (view.getId() == R.id.ll_follower || view.getId() == R.id.ll_idol)
            {
                int type = 1;
                if (view.getId() == R.id.ll_follower)
                {
                    type = 1;
                }
                else
                {
                    type = 2;
                }
                // The tag holds the member id and list type, so member 42's follower list gets the
                // suffix _42_1 and their idol list _42_2, and each list is reused separately.
                String tag = RelatedUsersFragment.class.getName() + String.format("_%d_%d", app.member.memberId, type);
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null)
                {
                    fragment = new RelatedUsersFragment();
                    // Arguments are attached only to a newly created fragment; a fragment found by
                    // tag keeps the type and member it was first given.
                    Bundle bundle = new Bundle();
                    bundle.putInt("related_type", type);
                    bundle.putSerializable("cur_member", app.member);
                    fragment.setArguments(bundle);
                }
                if (fragment != null)
                {
                    navigationFragment.pushFragment(fragment, tag, true);
                }
            }
        }
    }

    /**
     * Weak, so this item never keeps the external view alive; it stays null when the constructor
     * gets no view.
     */
    private WeakReference<ImageView> imageViewRef = null;

    public UserCenterHeaderItem(ImageView ivPortrait)
    {
        if (ivPortrait != null)
        {
            imageViewRef = new WeakReference<>(ivPortrait);
        }
    }

    /**
     * Mirrors the portrait onto the external view; does nothing when no view was given or it has
     * been collected.
     */
    private void applyPortrait(Bitmap bitmap, int backgroundColor)
    {
        if (imageViewRef != null && imageViewRef.get() != null)
        {
            imageViewRef.get().setImageBitmap(bitmap);
            imageViewRef.get().setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.uc_item_usercenter_header;
    }

    @Override
    public int getSpanSize(int layoutId, int position)
    {
        return layoutId;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter)
    {
        return new ViewHolder(view, adapter);
    }

    /**
     * Rebuilds every field from app.member on each call, so a recycled holder never keeps values
     * from an earlier member.
     */
    public void bindHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
    {
        Context context = holder.itemView.getContext();
        final MyApplication app = (MyApplication) context.getApplicationContext();

        // Logged-out state: the name is cleared, counts show "--", all four plan labels are hidden
        // and the portrait is emptied here and in the external view.
        if (app.member.memberId <= 0)
        {
            holder.rlPortraitContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.v4_action_accent_light_corner_33));
            holder.tvUnlogin.setVisibility(View.VISIBLE);
            holder.tvName.setText("");
            holder.tvFollower.setText("--");
            holder.tvIdol.setText("--");
            holder.tvYear.setVisibility(View.GONE);
            holder.tvHalfYear.setVisibility(View.GONE);
            holder.tvSeason.setVisibility(View.GONE);
            holder.tvMonth.setVisibility(View.GONE);
            holder.ivPortrait.setImageBitmap(null);
            holder.ivPortrait.setBackgroundColor(0);
            applyPortrait(null, 0);
            ViewCompat.setBackground(holder.rlPortraitContainer, ContextCompat.getDrawable(context, R.drawable.v4_action_accent_light_corner_33));
        }
        else
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            Drawable drawable = DrawableUtils.solidColor(0);

            ViewCompat.setBackground(holder.rlPortraitContainer, drawable);
            holder.tvUnlogin.setVisibility(View.GONE);
            holder.tvName.setText(app.member.name);
            holder.tvFollower.setText(String.format("%d", app.member.followerCount));
            holder.tvIdol.setText(String.format("%d", app.member.idolCount));
            // Each plan label is shown only for a positive count, and its width is the measured
            // text plus 20dp of padding, rounded: text 60 px wide at density 2 gives (int)(60 + 40
            // + 0.5) = 100 px.
            if (app.member.yearOrderCount > 0)
            {
                holder.tvYear.setVisibility(View.VISIBLE);
                String value2 = String.format("包年(%d)", app.member.yearOrderCount);
                holder.tvYear.setText(value2);
                float width = holder.tvYear.getPaint().measureText(value2);
                ViewGroup.LayoutParams params = holder.tvYear.getLayoutParams();
                params.width = (int) (width + 20 * metrics.density + 0.5f);
                holder.tvYear.setLayoutParams(params);
            }
            else
            {
                holder.tvYear.setVisibility(View.GONE);
            }
            if (app.member.halfYearOrderCount > 0)
            {
                holder.tvHalfYear.setVisibility(View.VISIBLE);
                String value2 = String.format("半年(%d)", app.member.halfYearOrderCount);
                holder.tvHalfYear.setText(value2);
                float width = holder.tvHalfYear.getPaint().measureText(value2);
                ViewGroup.LayoutParams params = holder.tvHalfYear.getLayoutParams();
                params.width = (int) (width + 20 * metrics.density + 0.5f);
                holder.tvHalfYear.setLayoutParams(params);
            }
            else
            {
                holder.tvHalfYear.setVisibility(View.GONE);
            }
            if (app.member.seasonOrderCount > 0)
            {
                holder.tvSeason.setVisibility(View.VISIBLE);
                String value2 = String.format("包季(%d)", app.member.seasonOrderCount);
                holder.tvSeason.setText(value2);
                float width = holder.tvSeason.getPaint().measureText(value2);
                ViewGroup.LayoutParams params = holder.tvSeason.getLayoutParams();
                params.width = (int) (width + 20 * metrics.density + 0.5f);
                holder.tvSeason.setLayoutParams(params);
            }
            else
            {
                holder.tvSeason.setVisibility(View.GONE);
            }
            if (app.member.monthOrderCount > 0)
            {
                holder.tvMonth.setVisibility(View.VISIBLE);
                String value2 = String.format("包月(%d)", app.member.monthOrderCount);
                holder.tvMonth.setText(value2);
                float width = holder.tvMonth.getPaint().measureText(value2);
                ViewGroup.LayoutParams params = holder.tvMonth.getLayoutParams();
                params.width = (int) (width + 20 * metrics.density + 0.5f);
                holder.tvMonth.setLayoutParams(params);
            }
            else
            {
                holder.tvMonth.setVisibility(View.GONE);
            }
            int colorStrokeWhite = ContextCompat.getColor(context, R.color.material_translucent_white_400);
            // The 33dp radius is half the 66dp portrait size, so the 3dp translucent white stroke
            // draws a ring around the portrait.
            GradientDrawable gd = DrawableUtils.createStrokedRect(DisplayUtils.dpToPx(context, 33), 0, DisplayUtils.dpToPx(context, 3), colorStrokeWhite);

            ViewCompat.setBackground(holder.rlPortraitContainer, gd);
            // Portrait size in pixels, rounded: at density 3 it is (int)(198 + 0.5) = 198.
            int imageSize = (int) (metrics.density * 66.0f + 0.5);
            // A portraitFileId of zero or less means no uploaded portrait, and the bundled default
            // image is shown instead.
            if (app.member.portraitFileId > 0)
            {
                // Portrait lookup: memory cache, then downloaded file, then network
                holder.ivPortrait.setBackgroundColor(0);
                // Preferences key for the downloaded flag, such as "42_198_198" for file 42 at 198
                // px; the bitmap cache below is keyed by the id string and the size instead.
                String key = String.format("%d_%d_%d", app.member.portraitFileId, imageSize, imageSize);
                Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(app.member.portraitFileId), imageSize, imageSize);
                if (bitmap != null)
                {
                    holder.ivPortrait.setImageBitmap(bitmap);
                    applyPortrait(bitmap, 0);
                }
                else
                {
                    final SharedPreferences prefDownloaded = app.getSharedPreferences("downloaded", 0);
                    String folderPath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", app.member.portraitFileId);
                    File portraitFolder = new File(folderPath);
                    // The per-file folder under the cache's Images directory must exist before the
                    // download writes the size-named file into it.
                    if (!portraitFolder.exists())
                    {
                        portraitFolder.mkdirs();
                    }
                    final String filePath = folderPath + "/" + String.format("%d_%d", imageSize, imageSize);
                    // The file is decoded only when the flag says a download finished; a set flag
                    // with a file that fails to decode drops through to a new download.
                    if (prefDownloaded.getBoolean(key, false))
                    {
                        bitmap = BitmapUtils.decodeFile(filePath);
                        if (bitmap != null)
                        {
                            holder.ivPortrait.setImageBitmap(bitmap);
                            BitmapCache.putBitmap(String.valueOf(app.member.portraitFileId), imageSize, imageSize, bitmap);
                            applyPortrait(bitmap, 0);
                        }
                    }
                    if (bitmap == null)
                    {
                        // Clearing the flag first means an interrupted or failed download leaves
                        // no mark that would send later binds to a missing file.
                        prefDownloaded.edit().putBoolean(key, false).commit();
                        DeviceToken member = DeviceToken.load();
                        // The URL carries the stored device token, or an empty value when none is
                        // loaded, and asks the server for an image at imageSize by imageSize.
                        String deviceToken = member == null ? "" : member.deviceToken;
                        BaseMedia media = new BaseMedia();
                        media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                                app.getApiBaseUrl(), app.member.portraitFileId, imageSize, imageSize, deviceToken);
                        // The destination path travels in title, and download decodes the result
                        // from media.title.
                        media.title = filePath;

                        // Weak references stop the pending task from keeping the item or a
                        // recycled holder alive; if either has been collected, the result is not
                        // decoded, flagged or cached.
                        final WeakReference<UserCenterHeaderItem> itemRef = new WeakReference(this);
                        final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                        // The file id is fixed at request time so that the check below can compare
                        // it with the member's id when the download finishes.
                        final int portraitFileId = app.member.portraitFileId;
                        new FileDownloadTask()
                        {
                            protected void download(BaseMedia media)
                            {
                                final UserCenterHeaderItem item = itemRef.get();
                                ViewHolder holder = holderRef.get();
                                if (media != null && item != null && holder != null)
                                {
                                    // 2 marks a finished download
                                    if (media.type == 2)
                                    {
                                        Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                        if (bitmap != null)
                                        {
                                            SharedPreferences p = app.getSharedPreferences("downloaded", 0);
                                            // Setting the flag and caching the bitmap lets later
                                            // binds take the cache or file path without
                                            // downloading again.
                                            p.edit().putBoolean(key, true).commit();
                                            BitmapCache.putBitmap(String.valueOf(portraitFileId), imageSize, imageSize, bitmap);
                                            // The member may have logged out or changed portrait
                                            // while the download ran, so the image is applied only
                                            // if it still matches.
                                            if (app.member.memberId > 0 && app.member.portraitFileId == portraitFileId)
                                            {
                                                holder.ivPortrait.setImageBitmap(bitmap);
                                                item.applyPortrait(bitmap, 0);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            protected void onPostExecute(BaseMedia media)
                            {
                                download(media);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[] {media});
                    }
                }
            }
            else
            {
                Bitmap bitmap = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
                holder.ivPortrait.setImageBitmap(bitmap);
                // -1 is opaque white as an ARGB int, the background behind the default portrait;
                // the external view gets the same.
                holder.ivPortrait.setBackgroundColor(-1);
                applyPortrait(bitmap, -1);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        // Adapter entry point; it delegates so that newViewHolder returns the concrete holder
        // type.
        return newViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads)
    {
        // The cast requires the holder to have been made by createViewHolder above.
        bindHolder(adapter, (ViewHolder)viewHolder, position, payloads);
    }

    @Override
    public void onClick(View view)
    {

    }
}
