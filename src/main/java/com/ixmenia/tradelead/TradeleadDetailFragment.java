/*
 * Shows one trade lead as a scrolling list: a square image gallery, a basic row, the detail text
 * with any video or audio, an optional map position, and related leads, with a bottom bar to call
 * or message the seller. initViews runs from onActivityCreated and builds the rows from the lead
 * passed in the arguments. It then starts two background requests, and each applies its result on
 * the main thread after a 500 ms delay. Every method reads the lead JSON held in tradelead, and
 * the detail response may replace it. The bouncing layout manager needs the total content height,
 * so updateBounceRange and the vertical offset provider rebuild it from fixed dp sizes plus the
 * measured content text; both must stay in step with the rows the adapter holds.
 */
package com.ixmenia.tradelead;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.MapView;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.commonitem.GalleryHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.message.ChatFragment;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.media2.ImageItem;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.util.PermissionUtils;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.photogallery.PhotoGalleryActivity;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks on the header and bottom buttons and on views with the image_item id, receives
 * the collect action's result in onResult, and adjusts the navigation's edge threshold as the page
 * is shown or hidden.
 */
public class TradeleadDetailFragment extends Fragment
        implements View.OnClickListener, MyApplication.ResultCallback, FragmentVisibilityListener {
    private RelativeLayout headerLayout = null;
    private RelativeLayout bottomLayout = null;
    private FrameLayout collectLayout = null;
    private ImageView collectIcon = null;
    private TextView collectWord = null;
    private RecyclerView recyclerView;
    /**
     * Holds the rows from buildItems. Later, loadDetail may insert a location row at index 4 and
     * loadRelatedItems inserts related rows before the last row. Position 0 is cast to
     * GalleryHeaderItem.
     */
    public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;
    /**
     * Starts as the lead from the arguments. loadDetail swaps in the server's copy when it carries
     * a positive id, and onResult writes collect_flag into it, so later reads see the latest of
     * these.
     */
    public JSONObject tradelead = null;
    /**
     * Stays null until the related request returns a non-empty array. updateBounceRange counts one
     * 132dp row per entry.
     */
    private List<JSONObject> relatedItems = null;

    private LinearLayout telephoneLayout = null;
    private LinearLayout messageLayout = null;

    private ImageView portraitView = null;
    private TextView userNameView = null;
    private TextView telephoneView = null;

    /**
     * Held weakly and set only by setMapView. Each lifecycle forwarder skips the call when it is
     * null or its view has been collected.
     */
    private WeakReference<com.amap.api.maps2d.MapView> mapView;

    /**
     * A positive collect_flag shows the highlighted icon with the collected label. Zero or below
     * shows the plain label and the outline icon tinted white through an SRC_IN filter, which
     * keeps the icon's alpha and replaces its colour.
     */
    private void updateCollectIcon(int collectFlag) {
        if (collectFlag > 0) {
            collectIcon.setImageResource(R.drawable.nav_collection_h);
            collectWord.setText("已收藏");
        }
        else {
            collectWord.setText("收藏");
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.nav_collection);
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            collectIcon.setImageDrawable(drawable);
        }
    }

    private void initViews() {
        // The lead may arrive as a HashMap, which is wrapped into a JSONObject, or as a JSONObject
        // itself. Any other type, or none, leaves tradelead null.
        Serializable serializable = getArguments().getSerializable("tradelead");
        if (serializable != null) {
            if (serializable instanceof HashMap) {
                tradelead = new JSONObject((HashMap)serializable);
            }
            else if (serializable instanceof JSONObject) {
                tradelead = (JSONObject)serializable;
            }
        }

        // Nothing below can run without a lead, so a short toast is shown and the hosting activity
        // is finished instead of building the page.
        if (tradelead == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        FrameLayout backLayout = (FrameLayout) getView().findViewById(R.id.fl_back);
        backLayout.setOnClickListener(this);
        // Both header buttons use a 0xCC-alpha version of the blue the header fades to in
        // onScrolled, with a ripple in the light primaryDark colour.
        int normalColor = Color.parseColor("#CC303F9F");
        int pressColor = ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark_light);
        backLayout.setBackground(DrawableUtils.createRipple(normalColor, pressColor,
                DisplayUtils.dpToPx(getActivity(), 15.0f)));

        collectLayout = (FrameLayout) getView().findViewById(R.id.fl_collect);
        collectLayout.setOnClickListener(this);
        collectLayout.setBackground(DrawableUtils.createRipple(normalColor, pressColor,
                DisplayUtils.dpToPx(getActivity(), 15.0f)));

        collectIcon = (ImageView) getView().findViewById(R.id.iv_collect);
        collectWord = (TextView) getView().findViewById(R.id.tv_collect);

        headerLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From API 19 the header grows by the status bar height. onScrolled reads
        // headerLayout.getHeight(), so this also widens the span over which the header fades in.
        if(Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams headerLayoutParams = headerLayout.getLayoutParams();
            headerLayoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerLayout.setLayoutParams(headerLayoutParams);
        }

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem>(buildItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter
                .setDisplayHeadersAtStartUp(true)
                .setStickyHeaders(true);

        com.solbetec.flexibleadapter.decoration.DividerBuilder decoration = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_section_header, 0, DisplayUtils.dpToPx(getActivity(), 10.0f), 0, 1)
                .showFirst(true)
                .withEdge(true);

        recyclerView.addItemDecoration(decoration);

        // Turning off change animations stops RecyclerView from cross-fading a row updated in
        // place, so the full rebind after notifyDataSetChanged in loadDetail does not flash.
        final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        // The bouncing layout manager asks this provider for the current scroll offset. The answer
        // is rebuilt from estimated row heights because a linear layout manager keeps no absolute
        // scroll offset.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is also what getVerticalOffset returns when it has no laid-out
                // row to measure from.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Sums the heights of all rows above the first visible one and subtracts that
                // row's decorated top, which is zero or negative once the row has scrolled partly
                // off.
                int nMaxOffsetY = Integer.MIN_VALUE;
                int nPos;

                // The do/while(false) block only allows an early break, which leaves nMaxOffsetY
                // at Integer.MIN_VALUE when the list is empty or the first visible row has no view
                // yet.
                do {
                    if (layoutManager.getItemCount() <= 0) {
                        break;
                    }

                    View firstChildView = null;

                    nPos = layoutManager.findFirstVisibleItemPosition();
                    if (nPos != RecyclerView.NO_POSITION) {
                        firstChildView = layoutManager.findViewByPosition(nPos);
                    }

                    if (firstChildView == null) {
                        break;
                    }

                    int nTop = layoutManager.getDecoratedTop(firstChildView);
                    // The gallery is a square as wide as the screen. The basic row counts 96dp,
                    // each section header 50dp plus one pixel, each related row 132dp, and the
                    // location row 200dp plus one pixel.
                    int galleryHeight = getActivity().getResources().getDisplayMetrics().widthPixels;
                    int commonItemHeight = DisplayUtils.dpToPx(getActivity(), 50.0f) + 1;
                    int galleryBasicItemHeight = DisplayUtils.dpToPx(getActivity(), 96.0f);
                    int contentHeight = computeContentHeight();

                    boolean bHasLocation = false;
                    int locationHeight = 0;
                    int relatedItemHeight = DisplayUtils.dpToPx(getActivity(), 132.0f);

                    // The location rows count only when both coordinates are present and in range,
                    // the same test buildItems and loadDetail use before adding them.
                    if (tradelead.containsKey("longitude") && tradelead.containsKey("latitude")) {
                        float longitude = tradelead.getFloat("longitude");
                        float latitude = tradelead.getFloat("latitude");

                        if (longitude >= -180.0f && latitude >= -90.0f
                                && longitude <= 180.0f && latitude <= 90.0f) {
                            bHasLocation = true;
                            locationHeight = DisplayUtils.dpToPx(getActivity(), 200.0f) + 1;
                        }
                    }

                    if (nPos == 0) {
                        nMaxOffsetY = (int) (0 - nTop + 0.5f);
                    }
                    else if (nPos == 1) {
                        // Example: on a 1080 px wide screen, with the basic row first visible and
                        // its top at -100, the offset is 1080 + 100 = 1180.
                        nMaxOffsetY = (int) (0 + galleryHeight - nTop + 0.5f);
                    }
                    else if (nPos == 2) {
                        nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight - nTop + 0.5f);
                    }
                    else if (nPos == 3) {
                        nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight - nTop + 0.5f);
                    }
                    else if (nPos == 4) {
                        // From position 4 on, the detail height from computeContentHeight is
                        // included, so any change to the detail row's layout must be mirrored in
                        // that method.
                        nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight + contentHeight - nTop + 0.5f);
                    }
                    else if (nPos == 5) {
                        nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight * 2 + contentHeight - nTop + 0.5f);
                    }
                    else if (nPos == 6) {
                        // Here the two layouts differ. With a location, the sum adds one header
                        // and the 200dp map row after the detail; without one, it adds two headers
                        // and one 132dp related row.
                        if (bHasLocation) {
                            nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight
                                    + contentHeight + locationHeight - nTop + 0.5f);
                        }
                        else{
                            nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight * 2
                                    + contentHeight + relatedItemHeight - nTop + 0.5f);
                        }
                    }
                    else {
                        // Beyond position 6 each further row counts as a 132dp related row.
                        // Example at density 3, no location, width 1080, content 600, first
                        // visible row 8 with top -50: 1080 + 288 + 302 + 600 + 396 + 50 + 396 × 2
                        // = 3508.
                        if (bHasLocation) {
                            nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight
                                    + contentHeight + locationHeight - nTop + 0.5f)
                                    + relatedItemHeight * (nPos - 7) + commonItemHeight;
                        }
                        else {
                            nMaxOffsetY = (int) (0 + galleryHeight + galleryBasicItemHeight + commonItemHeight * 2
                                    + contentHeight + relatedItemHeight - nTop + 0.5f)
                                    + relatedItemHeight * (nPos - 6);
                        }
                    }
                } while (false);

                return nMaxOffsetY;
            }
        });

        // Runs once after the first layout, when recyclerView.getHeight() is known, so
        // updateBounceRange can compare content height with the viewport. The listener removes
        // itself so it does not recompute on every layout pass.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounceRange();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fades in the header's blue background over the last headerLayoutHeight pixels
                // before the gallery has scrolled fully away, using the offset the bounce layout
                // manager keeps.
                int galleryHeight = getActivity().getResources().getDisplayMetrics().widthPixels;
                float headerLayoutHeight = headerLayout.getHeight();
                com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost bounceHost =
                        (com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost)recyclerView.getLayoutManager();

                // Example with a 1080 px gallery and a 200 px header: offsets below 880 leave the
                // header transparent and offsets above 1080 make it opaque. At 980, fScale is 0.5
                // and alpha is (int)(127.5 + 0.5) = 128.
                if (bounceHost.getOffsetY() < (galleryHeight - headerLayoutHeight)) {
                    headerLayout.setBackgroundColor(Color.argb(0, 0x30, 0x3f, 0x9f));
                } else if (bounceHost.getOffsetY() > (galleryHeight)) {
                    headerLayout.setBackgroundColor(Color.argb(255, 0x30, 0x3f, 0x9f));
                } else {
                    float fScale = (bounceHost.getOffsetY() - galleryHeight + headerLayoutHeight) / headerLayoutHeight;
                    headerLayout.setBackgroundColor(Color.argb((int) (fScale * 255 + 0.5f), 0x30, 0x3f, 0x9f));
                }
            }
        });

        // Both bottom buttons use a dark red with a lighter red ripple.
        int normalColor2 = ContextCompat.getColor(getActivity(), R.color.material_color_red_900);
        int pressColor2 = ContextCompat.getColor(getActivity(), R.color.material_color_red_600);

        telephoneLayout = (LinearLayout) getView().findViewById(R.id.ll_telephone);
        telephoneLayout.setOnClickListener(this);
        telephoneLayout.setBackground(DrawableUtils.createRipple(normalColor2, pressColor2, 0));

        messageLayout = (LinearLayout) getView().findViewById(R.id.ll_message);
        messageLayout.setOnClickListener(this);
        messageLayout.setBackground(DrawableUtils.createRipple(normalColor2, pressColor2, 0));

        portraitView = (ImageView) getView().findViewById(R.id.iv_portrait);
        userNameView = (TextView) getView().findViewById(R.id.tv_user);
        telephoneView = (TextView) getView().findViewById(R.id.tv_telephone);

        bottomLayout = (RelativeLayout) getView().findViewById(R.id.rl_bottom);
        // The seller bar is bound from the argument data first so it shows at once. loadDetail
        // binds it again when the fuller lead arrives.
        bindSellerInfo();


        // Both requests run in parallel on the thread pool, and each ends in updateBounceRange, so
        // whichever finishes last sets the final scroll range.
        loadDetail();

        loadRelatedItems();

        // Reports that this lead was opened, passing its class and id fields with empty strings
        // for missing text and no callback. The collect action in onClick makes the same call but
        // passes this fragment as the callback.
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        int classId = tradelead.getIntValue("class_id");
        int tradeleadId = tradelead.getIntValue("id");
        String tradeleadTitle = JsonUtils.getString(tradelead, "class_name", "");
        String fullClassName = JsonUtils.getString(tradelead, "full_class_name", "");
        String fullClassIds = JsonUtils.getString(tradelead, "full_class_ids", "");
        application.createMembershipAction("", 2, 1,
                classId, tradeleadId, 0, 0, tradeleadTitle, fullClassIds, fullClassName, null);
    }

    /**
     * Sets the bottom of the bounce range to how far the content extends past the viewport,
     * totalled from the same fixed heights as the offset provider. Example at density 3, width
     * 1080, content 600, no location, three related rows, viewport 1800: 1080 + 288 + 151 + 600 +
     * 151 + 1188 + 150 = 3608, so the bound is 1808.
     */
    private void updateBounceRange() {
        // Callers run after a layout pass or a delay, when the fragment may already be detached;
        // in that case the update is skipped.
        if (getActivity() != null) {
            int headerHeight = getActivity().getResources().getDisplayMetrics().widthPixels;
            int resetTopHeight = DisplayUtils.dpToPx(getActivity(), 96.0f) + (DisplayUtils.dpToPx(getActivity(), 50.0f) + 1);
            int contentHeight = computeContentHeight();
            int bounceTop = headerHeight + resetTopHeight + contentHeight;
            int locationHeight = DisplayUtils.dpToPx(getActivity(), 200.0f) + 1;

            if (tradelead.containsKey("longitude") && tradelead.containsKey("latitude")) {
                float longitude = tradelead.getFloat("longitude");
                float latitude = tradelead.getFloat("latitude");

                if (longitude >= -180.0f && latitude >= -90.0f
                        && longitude <= 180.0f && latitude <= 90.0f) {
                    bounceTop += locationHeight;
                }
            }

            // Counts related rows from relatedItems, which is filled before those rows reach the
            // adapter. The section's header height is added only when there is at least one entry.
            if (relatedItems != null && relatedItems.size() > 0) {
                bounceTop += (DisplayUtils.dpToPx(getActivity(), 50.0f) + 1);
                bounceTop += DisplayUtils.dpToPx(getActivity(), 132.0f) * relatedItems.size();
            }

            // Adds 50dp for the empty header that buildItems places last.
            bounceTop += DisplayUtils.dpToPx(getActivity(), 50.0f);

            int viewportHeight = recyclerView.getHeight();
            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
            // Math.max keeps the bound at zero when everything fits in the viewport, so a short
            // page does not scroll.
            layoutManager.setBounds(0, 0, 0, Math.max(0, bounceTop - viewportHeight));
        }
    }

    /**
     * Builds the starting rows from the argument data: the gallery with the basic row, the detail
     * section, the map position when it is valid, and a 50dp empty header that stays last so later
     * inserts go before it.
     */
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildItems() {
        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = new ArrayList<com.solbetec.flexibleadapter.items.FlexibleItem>();

        // Only type 1 media go into the gallery. buildGalleryItems takes the same list, so
        // gallery page i and photo i match.
        JSONArray images = imageMedias();

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();

        // The gallery is sized to the screen width, matching the square height that the offset
        // provider and updateBounceRange assume.
        GalleryHeaderItem headerItem = new GalleryHeaderItem(images, dm.widthPixels, this);
        TradeleadDetailBasicItem item1 = new TradeleadDetailBasicItem(headerItem, this);
        items.add(item1);

        CommonSectionHeaderItem headerItem2 = new CommonSectionHeaderItem(
                "详细信息", "", DisplayUtils.dpToPx(getActivity(), 40.0f), Color.WHITE, true, true);
        TradeleadDetailItem item2 = new TradeleadDetailItem(headerItem2, this);
        items.add(item2);

        if (tradelead.containsKey("longitude") && tradelead.containsKey("latitude")) {
            float longitude = tradelead.getFloat("longitude");
            float latitude = tradelead.getFloat("latitude");

            if (longitude >= -180.0f && latitude >= -90.0f
                    && longitude <= 180.0f && latitude <= 90.0f) {
                CommonSectionHeaderItem headerItem3 = new CommonSectionHeaderItem(
                        "货源位置", "", DisplayUtils.dpToPx(getActivity(), 40.0f), Color.WHITE, true, true);
                PointF point = new PointF(longitude, latitude);
                TradeleadDetailLocationItem item3 = new TradeleadDetailLocationItem(headerItem3, point, this);
                items.add(item3);
            }
        }

        // This untitled 50dp header closes the list. loadRelatedItems inserts its rows just before
        // it, at getItemCount() - 1.
        CommonSectionHeaderItem headerItem5 = new CommonSectionHeaderItem(
                "", "", DisplayUtils.dpToPx(getActivity(), 50.0f), 0);
        items.add(headerItem5);

        return items;
    }

    /**
     * Hides the collect button for guests. The seller bar appears only for a lead with a positive
     * member_id that is not the signed-in member's own, and the call button only when link_phone
     * is non-empty. loadDetail calls this again to rebind from the new lead.
     */
    private void bindSellerInfo() {
        int memberId = 0;

        MyApplication application = (MyApplication) getActivity().getApplicationContext();

        if (application.member.memberId <= 0) {
            collectLayout.setVisibility(View.GONE);
        }
        else {
            collectLayout.setVisibility(View.VISIBLE);
            updateCollectIcon(tradelead.getIntValue("collect_flag"));
        }

        if (tradelead.containsKey("member_id")) {
            memberId = tradelead.getIntValue("member_id");
        }

        if (memberId > 0 && memberId != application.member.memberId) {
            bottomLayout.setVisibility(View.VISIBLE);

            int width = DisplayUtils.dpToPx(getActivity(), 40.0f);

            String linkPhone = tradelead.getString("link_phone");
            if (linkPhone != null && linkPhone.length() > 0) {
                telephoneLayout.setVisibility(View.VISIBLE);
            }
            else {
                telephoneLayout.setVisibility(View.GONE);
            }

            int portraitId = 0;

            if (tradelead.containsKey("portrait_file_id")) {
                portraitId = tradelead.getIntValue("portrait_file_id");
            }

            if (portraitId > 0) {
                // Example: portrait file 57 at a 120 px width gives the preference key 57_120_120,
                // and the thumbnail is the file 120_120 inside that portrait's cache folder.
                final String imageKey = String.format("%d_%d_%d", portraitId, width, width);
                // Looks in three places in order: the bitmap cache keyed by file id and size, then
                // the thumbnail on disk if the downloaded preference marks it complete, then the
                // network.
                Bitmap portraitBitmap = BitmapCache.getBitmap(String.valueOf(portraitId), width, width);
                if (portraitBitmap != null) {
                    portraitView.setImageBitmap(portraitBitmap);
                }
                else {
                    // rootPath serves as a folder named after the file id, created on first use,
                    // holding one file per thumbnail size.
                    SharedPreferences settings = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                    String path = FileUtils.createCacheDir("/Images/", application);
                    String fileName = String.format("%d", portraitId);
                    String rootPath = path + fileName;
                    File imageFile = new File(rootPath);
                    if (!imageFile.exists()) {
                        imageFile.mkdirs();
                    }

                    String thumbPath = String.format("%s/%d_%d", rootPath, width, width);

                    // The flag is written true only after a download decodes, so an existing but
                    // unfinished file is not read. A decode failure here falls through to a fresh
                    // download.
                    boolean bDownloaded = settings.getBoolean(imageKey, false);
                    if (bDownloaded) {
                        portraitBitmap = BitmapUtils.decodeFile(thumbPath);
                        if (portraitBitmap != null) {
                            portraitView.setImageBitmap(portraitBitmap);
                            BitmapCache.putBitmap(String.valueOf(portraitId), width, width, portraitBitmap);
                        }
                    }

                    if (portraitBitmap == null) {
                        // Clearing the flag before downloading means a download that fails or is
                        // cut off leaves it false.
                        settings.edit().putBoolean(imageKey, false).commit();
                        DeviceToken token = DeviceToken.load();

                        String deviceToken = "";
                        if (token == null) {
                            deviceToken = "";
                        } else {
                            deviceToken = token.deviceToken;
                        }

                        BaseMedia media = new BaseMedia();
                        // The URL asks for the image at width by width and carries the device
                        // token, which is empty when none is stored. Locale.US keeps the digits
                        // ASCII.
                        media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                                application.getApiBaseUrl(), portraitId, width, width, deviceToken);
                        media.title = thumbPath;
                        // The task holds the portrait view only weakly, so a view that has been
                        // discarded by the time the download ends is not updated.
                        final WeakReference<ImageView> portraitRef = new WeakReference<ImageView>(portraitView);
                        final int downloadPortraitId = portraitId;
                        final int finalWidth = width;
                        final MyApplication finalApplication = application;

                        FileDownloadTask downloadTask = new FileDownloadTask() {
                            protected void onDownloaded(BaseMedia media) {
                                // onPostExecute runs on the main thread, so the view can be set
                                // here. Only a media type of 2 leads to decoding, and the cache
                                // flag is set only when the file decodes.
                                if (media != null && portraitRef.get() != null) {
                                    if (media.type == 2) {
                                        Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                        if (bitmap != null) {
                                            finalApplication.getSharedPreferences("downloaded", Context.MODE_PRIVATE)
                                                    .edit().putBoolean(imageKey, true).commit();
                                            portraitRef.get().setImageBitmap(bitmap);
                                            BitmapCache.putBitmap(String.valueOf(downloadPortraitId),
                                                    finalWidth, finalWidth, bitmap);
                                        }
                                    }
                                }
                            }

                            @Override
                            protected void onPostExecute(BaseMedia o) {
                                onDownloaded(o);
                            }
                        };

                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                    }
                }
            }
            else {
                Bitmap bitmap = BitmapCache.loadResource(application.getResources(), R.drawable.default_portrait, 0, 0);
                portraitView.setImageBitmap(bitmap);
                portraitView.setBackgroundColor(Color.WHITE);
            }

            userNameView.setText(tradelead.getString("member_name"));
            // linkPhone may be null here, which leaves the text empty.
            telephoneView.setText(linkPhone);
        }
        else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the full lead. Nothing happens offline. A loading dialog already on screen is taken
     * to mean a request is running, so no second one starts; the dialog is dismissed when the
     * response arrives.
     */
    private void loadDetail() {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(application)) {
            if (LoadingDialogFragment.isLoadingShowing(getActivity())) {
                return;
            }
            else {
                LoadingDialogFragment.showLoading(getActivity());
            }

            DeviceToken token = DeviceToken.load();

            String deviceToken = "";
            if (token == null) {
                deviceToken = "";
            } else {
                deviceToken = token.deviceToken;
            }
            int id = tradelead.getIntValue("id");

            HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    // The response can arrive after the fragment has been detached. getActivity()
                    // is then null and the whole result is dropped, including dismissing the
                    // dialog.
                    if (getActivity() != null) {
                        LoadingDialogFragment.dismissLoading(getActivity());
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = JSON.parseObject(response.body);
                        } catch (JSONException e) {
                            jsonObj = null;
                        }
                        int tradeleadId = 0;

                        if (jsonObj != null) {
                            if (jsonObj.containsKey("id")) {
                                tradeleadId = jsonObj.getIntValue("id");
                            }
                        }

                        // The stored lead is replaced only by a response with a positive id, so an
                        // error body keeps the argument data on screen.
                        if (tradeleadId > 0) {
                            tradelead = jsonObj;
                            bindSellerInfo();

                            // Seller info is rebound at once, while the row changes wait 500 ms.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    JSONArray images = imageMedias();
                                    // Position 0 is assumed to be the gallery header built by
                                    // buildItems. The new image list replaces the one from the
                                    // arguments.
                                    GalleryHeaderItem headerItem = (GalleryHeaderItem)adapter.getItem(0);
                                    headerItem.setItems(images);

                                    if (tradelead.containsKey("longitude") && tradelead.containsKey("latitude")) {
                                        float longitude = tradelead.getFloat("longitude");
                                        float latitude = tradelead.getFloat("latitude");

                                        if (longitude >= -180.0f && latitude >= -90.0f
                                                && longitude <= 180.0f && latitude <= 90.0f) {
                                            // A location row is added only when the new data has
                                            // valid coordinates and position 5 does not already
                                            // hold one, so a lead that came with a location in its
                                            // arguments does not get a second map.
                                            if (adapter.getItemCount() < 6
                                                    || !(adapter.getItem(5) instanceof TradeleadDetailLocationItem)) {
                                                CommonSectionHeaderItem headerItem3 = new CommonSectionHeaderItem(
                                                        "货源位置", "", DisplayUtils.dpToPx(getActivity(), 40.0f), Color.WHITE, true, true);
                                                PointF point = new PointF(longitude, latitude);
                                                TradeleadDetailLocationItem item3 = new TradeleadDetailLocationItem(headerItem3, point, TradeleadDetailFragment.this);

                                                adapter.addItem(4, item3);
                                            }
                                        }
                                    }

                                    // A full refresh rebinds every row, including the detail row
                                    // whose text may have changed, and updateBounceRange then uses
                                    // the new content height.
                                    adapter.notifyDataSetChanged();

                                    updateBounceRange();
                                }
                            }, 500L);
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResponse(o);
                }
            };

            String url = application.getApiBaseUrl() + "api/TradeLead/GetDetail";
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("id", Integer.toString(id));
            // member_id is sent for guests too, as zero or below. device_type is 1 in every
            // request here.
            params.put("member_id", Long.toString(application.member.memberId));
            params.put("device_type", "1");
            params.put("device_token", deviceToken);

            HttpRequest request = new HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Asks the server for leads related to this one by area, category and the member's saved
     * position, and appends them as their own section. Offline, nothing is requested and the list
     * gets no related rows.
     */
    private void loadRelatedItems() {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();

        if (NetworkUtil.isNetworkAvailable(application)) {
            DeviceToken token = DeviceToken.load();

            String deviceToken = "";
            if (token == null) {
                deviceToken = "";
            } else {
                deviceToken = token.deviceToken;
            }

            int id = tradelead.getIntValue("id");
            int areaId = tradelead.getIntValue("area_id");
            int categoryId = tradelead.getIntValue("class_id");

            SharedPreferences memberSetting = application.getSharedPreferences("login",
                    Context.MODE_PRIVATE);
            // -181 and -91 lie just outside the valid longitude and latitude ranges, so a member
            // with no saved position sends coordinates that cannot be real.
            float longitude = memberSetting.getFloat("longitude", -181.0f);
            float latitude = memberSetting.getFloat("latitude", -91.0f);

            HttpTask task = new HttpTask() {
                protected void onResponse(HttpResponse response) {
                    if (getActivity() != null) {
                        JSONArray jsonArray = JSON.parseArray(response.body);

                        if (jsonArray != null && jsonArray.size() > 0) {
                            // relatedItems is set as soon as the response is parsed, but its rows
                            // reach the adapter only 500 ms later. An empty or null array leaves
                            // both untouched.
                            relatedItems = new ArrayList<JSONObject>(jsonArray.size());

                            final List<com.solbetec.flexibleadapter.items.FlexibleItem> flexibleItems =
                                    new ArrayList<com.solbetec.flexibleadapter.items.FlexibleItem>(jsonArray.size());

                            // All related rows share this one header object, so they form a single
                            // section under one title.
                            CommonSectionHeaderItem headerItem = new CommonSectionHeaderItem(
                                    "你可能感兴趣", "", DisplayUtils.dpToPx(getActivity(), 40.0f), Color.WHITE, true, true);

                            for (int i = 0; i < jsonArray.size(); ++ i) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                relatedItems.add(jsonObj);

                                TradeleadDetailRelatedItem item =
                                        new TradeleadDetailRelatedItem(headerItem, jsonObj);
                                flexibleItems.add(item);
                            }

                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The insert index is read when the runnable runs, so it lands
                                    // just before the trailing spacer even if the detail response
                                    // added the map row first.
                                    adapter.addItems(adapter.getItemCount() - 1, flexibleItems);
                                    updateBounceRange();
                                }
                            }, 500L);
                        }
                    }
                }

                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) {
                    onResponse(o);
                }
            };

            String url = application.getApiBaseUrl() + "api/TradeLead/GetRelatedTradeleads";
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("cur_tradelead_id", Integer.toString(id));
            params.put("member_id", Long.toString(application.member.memberId));
            params.put("area_id", Integer.toString(areaId));
            params.put("category_id", Integer.toString(categoryId));
            params.put("longitude", Float.toString(longitude));
            params.put("latitude", Float.toString(latitude));
            params.put("device_type", "1");
            params.put("device_token", deviceToken);

            HttpRequest request = new HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    @Override
    public void onPreShow() {
        NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);

        if (navigationFragment != null) {
            navigationFragment.setEdgeThreshold(DisplayUtils.dpToPx(getActivity(), 20.0f));
        }
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onPreHide() {
        // The activity may already be gone when the page hides, and getResources() below also
        // needs an attached fragment.
        if (getActivity() == null) {
            return;
        }

        NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);

        if (navigationFragment != null) {
            navigationFragment.setEdgeThreshold(getResources().getDisplayMetrics().widthPixels / 3.0f);
        }
    }

    @Override
    public void onHidden() {

    }

    /**
     * Estimates the detail row's height: 16dp plus the content text measured at 14sp across the
     * screen width less 24dp, then room for the first video and the first audio clip. Example at
     * width 1080 and density 3 with a video and no audio: 48 + text + 24 + 607, where 1080 × 9 /
     * 16 is truncated by integer division.
     */
    public int computeContentHeight() {
        int contentHeight = DisplayUtils.dpToPx(getActivity(), 16.0f) +
                DisplayUtils.measureTextHeight(JsonUtils.getString(tradelead, "content", ""),
                        DisplayUtils.spToPx(getActivity(), 14),
                        getActivity().getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(getActivity(), 24.0f),
                        0);

        JSONArray medias = tradelead.getJSONArray("medias");
        JSONObject videoInfo = null;
        JSONObject audioInfo = null;

        // Only the first media of each kind counts, because later ones of the same type are
        // skipped once videoInfo or audioInfo is set.
        if (medias != null && medias.size() > 0) {
            for (int i = 0; i < medias.size(); ++ i) {
                JSONObject media = medias.getJSONObject(i);
                int type = media.getIntValue("type");

                // type 2 is a video, type 3 an audio clip
                if (type == 2 && videoInfo == null) {
                    videoInfo = media;
                }
                else if (type == 3 && audioInfo == null) {
                    audioInfo = media;
                }
            }
        }

        if (videoInfo != null) {
            contentHeight += DisplayUtils.dpToPx(getActivity(), 8.0f);
            contentHeight += getActivity().getResources().getDisplayMetrics().widthPixels * 9 / 16;
        }

        if (audioInfo != null) {
            contentHeight += DisplayUtils.dpToPx(getActivity(), 42.0f);
        }
        
        return contentHeight;
    }

    /** The lead's type 1 media (images), in order: the gallery's pages and the photo viewer's list. */
    private JSONArray imageMedias() {
        JSONArray medias = tradelead.getJSONArray("medias");
        // Returns an empty array rather than null when medias is missing or holds no images.
        JSONArray images = new JSONArray();
        if (medias != null && medias.size() > 0) {
            for (int i = 0; i < medias.size(); ++ i) {
                JSONObject media = medias.getJSONObject(i);
                if (media.getIntValue("type") == 1) {
                    images.add(media);
                }
            }
        }
        return images;
    }

    /**
     * Builds the photo viewer's list, one entry per image, in gallery order. Each entry gives the
     * original-size URL and the cache paths for the original and screen-sized copies. When that
     * image's gallery page is laid out, it also gives the page's on-screen position and sizes.
     */
    public ArrayList<ImageItem> buildGalleryItems() {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        ArrayList<ImageItem> galleryItems = new ArrayList<ImageItem>();

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The thumbnail size is width by width because the gallery is square.
        int height = dm.widthPixels;

        JSONArray images = imageMedias();

        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); ++ i) {
                JSONObject imageInfo = images.getJSONObject(i);
                int fileId = imageInfo.getIntValue("file_id");
                String path = FileUtils.createCacheDir("/Images/", application);
                String fileName = String.format("%d", fileId);
                String rootPath = path + fileName;
                File imageFile = new File(rootPath);

                if (!imageFile.exists()) {
                    imageFile.mkdirs();
                }

                String deviceToken;
                DeviceToken token = DeviceToken.load();

                if (token == null) {
                    deviceToken = "";
                } else {
                    deviceToken = token.deviceToken;
                }

                // Example: image 57 on a 1080 px screen uses folder 57 in the image cache, with
                // files named original and 1080_1080.
                String originalPath = String.format("%s/original", rootPath);
                String thumbPath = String.format("%s/%d_%d", rootPath, width, height);
                String address = String.format(Locale.US, "%sapi/UploadFile/GetOriginalImage?f=%d"
                        + "&device_type=1&device_token=%s",
                        application.getApiBaseUrl(), fileId, deviceToken);

                // Position 0 is the gallery row. When it is off screen, or its page for image i is
                // not laid out, these lookups return null.
                GalleryHeaderItem.ViewHolder viewHolder =
                        (GalleryHeaderItem.ViewHolder)recyclerView.findViewHolderForAdapterPosition(0);

                com.ixmenia.commonitem.ImageItem.ImageViewHolder imageViewHolder = null;

                if (viewHolder != null && viewHolder.pager != null) {
                    imageViewHolder = (com.ixmenia.commonitem.ImageItem.ImageViewHolder)viewHolder.pager.findViewHolderForAdapterPosition(i);
                }

                int[] ll = new int[2];
                ImageItem galleryItem = null;

                if (null != imageViewHolder) {
                    ImageView imageView = (ImageView)imageViewHolder.itemView;
                    imageView.getLocationOnScreen(ll);
                    int imageWidth = imageView.getWidth();
                    int imageHeight = imageView.getHeight();

                    // When the page shows a bitmap, the bitmap's pixel size is passed as the image
                    // size, and the view's own size is still passed as the frame.
                    if (imageView.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                        imageWidth = drawable.getBitmap().getWidth();
                        imageHeight = drawable.getBitmap().getHeight();
                    }

                    galleryItem = new ImageItem(address, originalPath, null, null, null,
                            ll[0], ll[1], imageView.getWidth(), imageView.getHeight(),
                            i, thumbPath, width, height, imageWidth, imageHeight,
                            imageView.getScaleType(), true);
                }
                else {
                    // Without a laid-out page, -1 is passed for each position and size, with
                    // CENTER_CROP as the scale type.
                    galleryItem = new ImageItem(address, originalPath, null, null, null,
                            -1, -1, -1, -1,
                            i, thumbPath, width, height, -1, -1,
                            ImageView.ScaleType.CENTER_CROP, true);
                }

                galleryItems.add(galleryItem);
            }
        }

        return galleryItems;
    }

    /**
     * For the map to receive onCreate, this must be called before onActivityCreated. Later
     * lifecycle calls reach the map only while it is still reachable.
     */
    public void setMapView(com.amap.api.maps2d.MapView view) {
        this.mapView = new WeakReference<com.amap.api.maps2d.MapView>(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map receives onCreate with the saved state before initViews builds the rows.
        if (this.mapView != null && this.mapView.get() != null) {
            this.mapView.get().onCreate(savedInstanceState);
        }

        initViews();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id, with one branch each for back, collect, call,
        // message and gallery image taps.
        MyApplication application = (MyApplication)getActivity().getApplicationContext();

        NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);

        if (view.getId() == R.id.fl_back) {
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
        }
        else if (view.getId() == R.id.fl_collect) {
            // Guests are sent to the login screen, which slides up from the bottom, instead of
            // collecting.
            if (application.member.memberId <= 0) {
                Intent intent = new Intent(getActivity(), LoginOverlayerActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_push_bottom_in,
                        R.anim.activity_fixed);

                return;
            }

            // The loading dialog doubles as a busy flag: a second tap while it shows is ignored,
            // and onResult dismisses it.
            if (LoadingDialogFragment.isLoadingShowing(getActivity())) {
                return;
            }
            else {
                LoadingDialogFragment.showLoading(getActivity());
            }

            int classId = tradelead.getIntValue("class_id");
            int tradeleadId = tradelead.getIntValue("id");
            String tradeleadTitle = tradelead.getString("class_name");
            String fullClassName = tradelead.getString("full_class_name");
            String fullClassIds = tradelead.getString("full_class_ids");
            // The same call initViews makes on opening, but with 2 as the third argument and this
            // fragment as the callback, so onResult runs when it completes. Unlike initViews,
            // missing text fields here pass null.
            application.createMembershipAction("", 2, 2,
                    classId, tradeleadId, 0, 0, tradeleadTitle, fullClassIds, fullClassName, this);
        }
        else if (view.getId() == R.id.ll_telephone) {
            // An alert dialog already registered under this class-name tag is reused; otherwise a
            // new one is made. Its title is the phone number, with cancel and call buttons.
            AlertDialogFragment alertDialogFragment =
                    (AlertDialogFragment)getFragmentManager().findFragmentByTag(
                            AlertDialogFragment.class.getName());

            if (alertDialogFragment == null) {
                alertDialogFragment = new AlertDialogFragment();
            }

            if (alertDialogFragment != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("title", tradelead.getString("link_phone"));
                bundle.putSerializable("negative_title", "取消");
                bundle.putSerializable("positive_title", "呼叫");
                alertDialogFragment.setArguments(bundle);

                alertDialogFragment.setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String telephoneUrl = String.format("tel://%s",
                                    tradelead.getString("link_phone"));
                            Uri uri = Uri.parse(telephoneUrl);
                            // ACTION_CALL dials directly, without going through the dialer, and
                            // needs the CALL_PHONE permission, which PermissionUtils.call asks for
                            // until it is granted.
                            Intent intent = new Intent(Intent.ACTION_CALL, uri);
                            PermissionUtils.call(getActivity(), intent);
                        }
                    }
                });

                alertDialogFragment.show(getFragmentManager(), AlertDialogFragment.class.getName());
            }
        }
        else if (view.getId() == R.id.ll_message) {
            // Guests go to login; members open a chat with the seller.
            if (application.member.memberId <= 0) {
                Intent intent = new Intent(getActivity(), LoginOverlayerActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_push_bottom_in,
                        R.anim.activity_fixed);
            }
            else {
                FragmentManager fm = navigationFragment.getCurrentManager();

                int recipientId = tradelead.getIntValue("member_id");
                // The tag joins ChatFragment's class name and the recipient id, so an existing
                // chat with the same seller is pushed again, and only a newly made fragment gets
                // the seller's profile as arguments.
                String tag = ChatFragment.class.getName() + recipientId;
                ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(tag);

                if (chatFragment == null) {
                    chatFragment = new ChatFragment();

                    Bundle bundle = new Bundle();
                    CompanyProfile chater = new CompanyProfile();
                    chater.memberId = recipientId;
                    chater.name = tradelead.getString("member_name");
                    chater.portraitFileId = tradelead.getIntValue("portrait_file_id");
                    bundle.putSerializable("chater", chater);
                    chatFragment.setArguments(bundle);
                }

                navigationFragment.pushFragment(chatFragment, tag, true);
            }
        }
        else if (view.getId() == R.id.image_item) {
            // The tapped image's tag holds its index as text; with no tag the viewer opens at the
            // first image. The viewer opens with no transition animation.
            int current = 0;

            if (view.getTag() != null) {
                current = Integer.valueOf(view.getTag().toString());
            }

            Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
            intent.putExtra("data_source", buildGalleryItems());
            intent.putExtra("start_pos", current);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tradelead_detail, container, false);
    }

    @Override
    public void onResult(int requestId) {
        // Called when the collect action finishes. A positive requestId flips collect_flag: a
        // positive value becomes 0 and anything else becomes 1. The icon and the stored lead are
        // updated, so the next tap flips it back. Zero or below only dismisses the loading dialog.
        MyApplication application = (MyApplication)getActivity().getApplicationContext();
        LoadingDialogFragment.dismissLoading(getActivity());

        if (requestId > 0) {
            int cur_flag = tradelead.getIntValue("collect_flag");
            int collectFlag = 0;

            if (cur_flag > 0) {
                collectFlag = 0;
            }
            else {
                collectFlag = 1;
            }

            updateCollectIcon(collectFlag);
            tradelead.put("collect_flag", collectFlag);
            return;
        }
    }


    /**
     * 对应MapView的生命周期函数，必须添加
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.mapView != null && this.mapView.get() != null) {
            this.mapView.get().onSaveInstanceState(outState);
        }
    }

    /**
     * 对应MapView的生命周期函数，必须添加
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.mapView != null && this.mapView.get() != null) {
            this.mapView.get().onDestroy();
        }
    }

    /**
     * 对应MapView的生命周期函数，必须添加
     */
    @Override
    public void onPause() {
        super.onPause();

        if (this.mapView != null && this.mapView.get() != null) {
            this.mapView.get().onPause();
        }
    }

    /**
     * 对应MapView的生命周期函数，必须添加
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.mapView != null && this.mapView.get() != null) {
            this.mapView.get().onResume();
        }
    }
}
