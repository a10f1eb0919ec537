/*
 * Shows the detail screen for one bulletin, which arrives as a fragment argument and is then
 * refreshed from the server. onActivityCreated runs three steps in a fixed order: bindBulletin
 * sets the shared bulletin object and the header widgets, setupRecyclerView builds the list from
 * it, and fetchDetail replaces it with the server copy and rebuilds the list. The list holds an
 * optional square photo gallery header and one content item. A custom bounce layout manager limits
 * scrolling, using a height that computeHeaderHeight estimates from the bulletin's text and media.
 * Clicks toggle the collected state through the application object or open a full-screen photo
 * gallery built by buildPhotoItems.
 */
package com.ixmenia.bulletin;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.GalleryHeaderItem;
import com.ixmenia.commonitem.ImageItem.ImageViewHolder;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.ImageItem;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.photogallery.PhotoGalleryActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens for clicks on the back button, the collect button and gallery images. It also receives
 * the result of the collect action and is told when it is about to be shown or hidden, so it can
 * change the navigation edge threshold.
 */
public class BulletinDetailFragment extends Fragment implements View.OnClickListener, MyApplication.ResultCallback, FragmentVisibilityListener {
    /**
     * The single bulletin model read by buildItems, computeHeaderHeight and buildPhotoItems.
     * fetchDetail replaces it with a new object, and onResult changes its collect_flag in place.
     */
    public JSONObject bulletin;

    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;

    private ImageView collectionIcon;
    private TextView collectionWord;

    /**
     * Any positive value shows the highlighted icon. Zero or a negative value shows the plain icon
     * tinted white with SRC_IN.
     */
    private void updateCollectionIcon(int collect) {
        if(collect > 0) {
            collectionIcon.setImageResource(R.drawable.nav_collection_h);
            collectionWord.setText("已收藏");
        }
        else {
            collectionWord.setText("收藏");
            Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.nav_collection);
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            collectionIcon.setImageDrawable(icon);
        }
    }

    private void bindBulletin() {
        // Accepts either a HashMap, which is wrapped in a JSONObject, or a JSONObject. Any other
        // Serializable type leaves bulletin unset.
        Serializable s = getArguments().getSerializable("bulletin");
        if(s != null) {
            if(s instanceof HashMap) bulletin = new JSONObject((HashMap<String, Object>) s);
            else if(s instanceof JSONObject) bulletin = (JSONObject) s;
        }
        // With no usable bulletin, a toast is shown and the host activity is finished instead of
        // binding views.
        if(bulletin == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            int type = bulletin.getIntValue("type");
            int itemId = bulletin.getIntValue("id");
            TextView tvTitle = (TextView) getView().findViewById(R.id.tv_title);
            String tag = "";
            // Only 0 and 1 have their own labels. Every other value, such as 2, 3 or -1, falls
            // into the last branch.
            if(type == 0) {
                tag = "系统公告";
                tvTitle.setText("系统公告详情");
            } else if(type == 1) {
                tag = "店铺公告";
                tvTitle.setText("店铺公告详情");
            } else {
                tag = "招标信息";
                tvTitle.setText("招标信息详情");
            }
            MyApplication app = (MyApplication) getActivity().getApplicationContext();
            // Records a view action: the second argument is 6 for types above 1 and 5 otherwise.
            // The third argument is 1 here, while onClick's collect call passes 2. No callback is
            // passed, so the result of this call is not observed.
            app.createMembershipAction("", type > 1 ? 6 : 5, 1, type, itemId, 0, 0, tag, null, null, null);

            RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
            // On KitKat and later the header is made taller by the status bar height, for example
            // 56px + 24px = 80px.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams layoutParams = rlHeader.getLayoutParams();
                layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
                rlHeader.setLayoutParams(layoutParams);
            }

            Button btnBack = (Button) rlHeader.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(this);

            FrameLayout flCollect = (FrameLayout) rlHeader.findViewById(R.id.fl_collection);
            flCollect.setOnClickListener(this);

            collectionIcon = (ImageView) rlHeader.findViewById(R.id.iv_collection);
            collectionWord = (TextView) rlHeader.findViewById(R.id.tv_collection);

            // Only a signed-in member (memberId > 0) sees the collect button with the stored
            // state. Guests get the plain icon and a hidden button, and fetchDetail repeats the
            // same rule.
            if(app.member.memberId > 0) {
                int collectFlag = bulletin.getIntValue("collect_flag");
                updateCollectionIcon(collectFlag);
                flCollect.setVisibility(View.VISIBLE);
            } else {
                updateCollectionIcon(0);
                flCollect.setVisibility(View.GONE);
            }
        }
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // buildItems reads bulletin, so this must run after bindBulletin.
        adapter = new FlexibleAdapter<>(buildItems());
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The offset provider reports how far the list is scrolled. Integer.MIN_VALUE is returned
        // horizontally and whenever no visible child can be measured.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // At position 0 the offset is -top, so a top of -120 gives 120. At a later
                // position the first item is counted as widthPixels tall, the size of the square
                // gallery header. With a width of 1080 and a top of -50, that gives 1130.
                if(layoutManager.getItemCount() > 0) {
                    int position = layoutManager.findFirstVisibleItemPosition();
                    View child = null;
                    if(position != -1) child = layoutManager.findViewByPosition(position);
                    if(child != null) {
                        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                        int top = layoutManager.getDecoratedTop(child);
                        if(position == 0) return -top;
                        return displayMetrics.widthPixels - top;
                    }
                }
                return Integer.MIN_VALUE;
            }
        });

        // getHeight is zero before layout, so the bounds are computed on the first global layout
        // only. The listener removes itself so it runs once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove listener, not useful anymore!
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Set the LayoutManager's bounds once the RecyclerView has been laid out
                updateBounceOffset();
            }
        });
    }

    /**
     * Only media with type 1 become gallery photos. The header is added only if there is at least
     * one, and the content item is always last. The list therefore has one or two items, which
     * updateBounceOffset relies on.
     */
    private List<FlexibleItem> buildItems() {
        List<FlexibleItem> items = new ArrayList<>();

        JSONArray medias = bulletin.getJSONArray("medias");
        JSONArray photos = new JSONArray();
        if(medias != null && medias.size() > 0) {
            int count = medias.size();
            for(int i=0; i<count; i++) {
                JSONObject media = medias.getJSONObject(i);
                if(media.getIntValue("type") == 1) photos.add(media);
            }
        }
        // Add header item!
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        if(photos.size() > 0) items.add(new GalleryHeaderItem(photos, displayMetrics.widthPixels, this));
        // Content item
        items.add(new BulletinDetailItem(this));

        return items;
    }

    /**
     * The scroll limit is the estimated content height minus the RecyclerView height, floored at
     * 0. For example, 1500 + 1080 for the gallery = 2580, minus 1800 gives 780. A total of 1200
     * against 1800 gives 0. The result is passed as the fourth bound.
     */
    private void updateBounceOffset() {
        // This is reached from a layout callback and a delayed runnable, which can fire after the
        // fragment has detached.
        if(getActivity() == null) return;
        int headerHeight = computeHeaderHeight();
        // With a gallery header, add its height (as tall as the screen is wide)
        if(adapter.getItemCount() > 1) headerHeight += getActivity().getResources().getDisplayMetrics().widthPixels;
        int parentHeight = recyclerView.getHeight();
        int maxTop = Math.max(0, headerHeight - parentHeight);
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setBounds(0, 0, 0, maxTop);
    }

    /**
     * No request is made when the network is down or a loading dialog is already showing, which
     * also stops duplicate requests. The response is handled on the UI thread. A body without a
     * positive id leaves the current bulletin and list unchanged.
     */
    private void fetchDetail() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        if(!NetworkUtil.isNetworkAvailable(getActivity()) || LoadingDialogFragment.isLoadingShowing(getActivity())) return;

        LoadingDialogFragment.showLoading(getActivity());

        DeviceToken dt = DeviceToken.load();
        // When no token is stored, the device_token parameter is still sent, but blank.
        String deviceToken = dt == null ? "" : dt.deviceToken;

        int bulletinId = bulletin.getIntValue("id");
        HttpTask task = new HttpTask() {
            protected void onResponse(HttpResponse r) {
                // If the fragment has detached, it returns before touching the dialog or views.
                if(getActivity() == null) return;
                LoadingDialogFragment.dismissLoading(getActivity());
                JSONObject responseObject = JSON.parseObject(r.body);
                if(responseObject == null ||!responseObject.containsKey("id") || responseObject.getIntValue("id") <= 0) return;

                // The whole object is replaced, so any local change such as a toggled collect_flag
                // is overwritten by the server value.
                bulletin = responseObject;

                // 300毫秒后刷新列表
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) return;
                        adapter.updateDataSet(buildItems());
                        updateBounceOffset();
                    }
                }, 300);

                // Applies the server's collect_flag with the same member rule as bindBulletin.
                FrameLayout flCollect = (FrameLayout) getView().findViewById(R.id.fl_collection);
                MyApplication app = (MyApplication) getActivity().getApplicationContext();
                if(app.member.memberId > 0) {
                    int collectFlag = bulletin.getIntValue("collect_flag");
                    updateCollectionIcon(collectFlag);
                    flCollect.setVisibility(View.VISIBLE);
                } else {
                    updateCollectionIcon(0);
                    flCollect.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onPostExecute(HttpResponse r) {
                onResponse(r);
            }
        };

        String url = app.getApiBaseUrl() + "api/Bulletin/GetDetail";
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("id", Integer.toString(bulletinId));
        // memberId is formatted with Long.toString. Guests send their non-positive id too.
        arguments.put("member_id", Long.toString(app.member.memberId));
        arguments.put("device_type", "1");
        arguments.put("device_token", deviceToken);
        HttpTask.HttpRequest r = new HttpTask.HttpRequest(url, arguments).setUserAgent(DeviceInfo.describeDevice());
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
    }

    @Override
    public void onPreShow() {
        // While this fragment is shown, the navigation edge threshold shrinks to 20dp. onPreHide
        // restores it to a third of the screen width, for example 1080 / 3 = 360px.
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navigationFragment != null) navigationFragment.setEdgeThreshold(DisplayUtils.dpToPx(getActivity(), 20.0F));
    }
    @Override
    public void onShown() {
    }
    @Override
    public void onPreHide() {
        // Hiding can happen after detachment, so it returns early to avoid a null activity.
        if(getActivity() == null) return;
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navigationFragment != null) navigationFragment.setEdgeThreshold(getResources().getDisplayMetrics().widthPixels / 3.0F);
    }
    @Override
    public void onHidden() {
    }

    /**
     * Implement from MyApplication.ResultCallback
     */
    @Override
    public void onResult(int resultCode) {
        // This closes the loading dialog opened in onClick. Only a positive resultCode flips the
        // local flag. The flip maps any positive value, including 2, to 0 and maps 0 or less to 1.
        // A failure leaves the icon and model untouched.
        LoadingDialogFragment.dismissLoading(getActivity());
        if(resultCode > 0) {
            int collectFlag = bulletin.getIntValue("collect_flag");
            collectFlag = collectFlag > 0 ? 0 : 1;
            updateCollectionIcon(collectFlag);
            bulletin.put("collect_flag", collectFlag);
        }
    }

    /**测量header高度*/
    public int computeHeaderHeight() {
        // Estimates the content item's height: a fixed 66dp, the title measured at 16sp and the
        // content at 14sp, both within the screen width minus 24dp. If a video is present, an 8dp
        // gap and a 16:9 frame are added.
        int height = DisplayUtils.dpToPx(getActivity(), 66.0F);// rl_header
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int maxWidth = displayMetrics.widthPixels - DisplayUtils.dpToPx(getActivity(), 24.0F);

        String title = JsonUtils.getString(bulletin, "title", "");

        // title
        int textSize = DisplayUtils.spToPx(getActivity(), 16);
        height += DisplayUtils.measureTextHeight(title, textSize, maxWidth, 0);

        String content = JsonUtils.getString(bulletin, "content", "");

        // content
        textSize = DisplayUtils.spToPx(getActivity(), 14);
        height += DisplayUtils.measureTextHeight(content, textSize, maxWidth, 0);

        JSONArray medias = bulletin.getJSONArray("medias");
        JSONObject mediaVideo = null;
        if(medias != null && medias.size() > 0) {
            int count = medias.size();
            for(int i=0; i<count; i++) {
                JSONObject media = medias.getJSONObject(i);
                // Only the first media with type 2 counts. Later videos are passed over by the
                // null check.
                if(media.getIntValue("type") == 2 && mediaVideo == null) mediaVideo = media;
            }
        }

        if(mediaVideo != null) height += DisplayUtils.dpToPx(getActivity(), 8.0F);

        // 视频播放（16:9）
        if(mediaVideo != null) height += displayMetrics.widthPixels * 9 / 16.0f;

        return height;
    }

    /**
     * Makes one ImageItem per type-1 media, in array order, for the gallery activity. Each photo
     * gets a cache directory named by its file_id, holding the "original" download and a "<w>_<h>"
     * scaled copy.
     */
    public ArrayList<ImageItem> buildPhotoItems() {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        ArrayList<ImageItem> items = new ArrayList<>();

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();

        int w = dm.widthPixels;
        // The height equals the width because the gallery shows square images. For file_id 42 on a
        // 1080-wide screen, the cache path ends in 42/1080_1080.
        int h = dm.widthPixels;

        JSONArray medias = bulletin.getJSONArray("medias");
        JSONArray photos = new JSONArray();
        if(medias != null && medias.size() > 0) {
            int count = medias.size();
            for(int i=0; i<count; i++) {
                JSONObject media = medias.getJSONObject(i);
                if(media.getIntValue("type") == 1) photos.add(media);
            }
        }
        if(photos != null && photos.size() > 0) {
            int count = photos.size();
            for(int i=0; i<count; i++) {
                JSONObject photo = photos.getJSONObject(i);
                int fileId = photo.getIntValue("file_id");
                String dirPath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", fileId);

                File dirFile = new File(dirPath);
                if(!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                // The device token is reloaded for each photo and put into the download URL query.
                DeviceToken dt = DeviceToken.load();
                String deviceToken = dt == null ? "" : dt.deviceToken;

                String downloadPath = String.format("%s/original", dirPath);
                String cachePath = String.format("%s/%d_%d", dirPath, w, h);
                // Locale.US keeps the numbers in the URL as ASCII digits whatever the device
                // locale is.
                String downloadURL = String.format(Locale.US, "%sapi/UploadFile/GetOriginalImage?f=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), fileId, deviceToken);
                int viewPosition = i;
                ImageViewHolder viewItem = null;
                // Position 0 is the gallery header here, because this loop only runs when photos
                // exist, which is when buildItems adds the header. The holder is null if it is not
                // laid out.
                RecyclerView.ViewHolder gsi = recyclerView.findViewHolderForAdapterPosition(0);
                GalleryHeaderItem.ViewHolder svh = (GalleryHeaderItem.ViewHolder) gsi;
                if(svh != null && svh.pager != null) {
                    // The pager's adapter positions match the photo index i.
                    viewItem = (ImageViewHolder) svh.pager.findViewHolderForAdapterPosition(viewPosition);
                }
                ImageItem item;
                int[] viewLocation = new int[2];
                if(viewItem != null) {
                    ImageView siv = (ImageView) viewItem.itemView;
                    siv.getLocationOnScreen(viewLocation);
                    int imageWidth = siv.getWidth();
                    int imageHeight = siv.getHeight();
                    // A bitmap's own pixel size replaces the view size as the image size. Other
                    // drawables keep the view's size.
                    if(siv.getDrawable() instanceof BitmapDrawable)
                    {
                        BitmapDrawable viewBitmap = (BitmapDrawable) siv.getDrawable();
                        imageWidth = viewBitmap.getBitmap().getWidth();
                        imageHeight = viewBitmap.getBitmap().getHeight();
                    }
                    item = new ImageItem(
                            downloadURL,
                            downloadPath,
                            null,
                            null,
                            null,
                            viewLocation[0],
                            viewLocation[1],
                            siv.getWidth(),
                            siv.getHeight(),
                            i,
                            cachePath,
                            w,
                            h,
                            imageWidth,
                            imageHeight,
                            siv.getScaleType(),
                            true
                    );
                } else {
                    // With no visible view, -1 is used for location and sizes, and CENTER_CROP for
                    // the scale type.
                    item = new ImageItem(
                            downloadURL,
                            downloadPath,
                            null,
                            null,
                            null,
                            -1,
                            -1,
                            -1,
                            -1,
                            i,
                            cachePath,
                            w,
                            h,
                            -1,
                            -1,
                            ImageView.ScaleType.CENTER_CROP,
                            true
                    );
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Override from Fragment
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.bulletin_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bindBulletin also looks up the header views used later, so it must run before the list
        // setup and the fetch.
        bindBulletin();
        setupRecyclerView();

        fetchDetail();
    }

    /**
     * Implement from View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // Back pops the navigation stack when the navigation fragment is present.
        if(v.getId() == R.id.btn_back) {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if(navigationFragment != null) navigationFragment.popBack(true);
        } else if(v.getId() == R.id.fl_collection) {
            // Guests and repeated taps while loading are ignored. The fragment passes itself as
            // the callback, so onResult closes the dialog and flips the flag.
            if(app.member.memberId <= 0 || LoadingDialogFragment.isLoadingShowing(getActivity())) return;
            LoadingDialogFragment.showLoading(getActivity());
            int type = bulletin.getIntValue("type");
            String tag = "";
            if(type == 0) {
                tag = "系统公告";
            } else if(type == 1) {
                tag = "店铺公告";
            } else {
                tag = "招标信息";
            }
            app.createMembershipAction("", type > 1 ? 6 : 5, 2, type, bulletin.getIntValue("id"), 0, 0, tag, null, null, this);
        } else if(v.getId() == R.id.image_item) {
            int position = 0;
            // The image view's tag carries its photo position as text. With no tag, the gallery
            // opens at the first photo.
            if(v.getTag() != null) position = Integer.valueOf(v.getTag().toString());
            Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
            intent.putExtra("data_source", buildPhotoItems());
            intent.putExtra("start_pos", position);
            getActivity().startActivity(intent);
            // The (0, 0) arguments turn off the default activity transition animation.
            getActivity().overridePendingTransition(0, 0);
        }
    }
}
