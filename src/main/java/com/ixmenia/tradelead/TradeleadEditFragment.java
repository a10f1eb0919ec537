/*
 * Edits a trade lead passed in through the launching activity's intent, then publishes it to the
 * server as a new lead or as an update. onActivityCreated builds the header, derives display names
 * and area and media lists from the lead's JSON, and then fills a two-section RecyclerView of
 * editor rows. Row items get this fragment and feed edits back into tradeLeadData. Sub-screens
 * return picks through the application's pendingExtras, which onShown reads; picked media is
 * uploaded at once. Adapter positions 1–13 are fixed, and the callbacks refresh rows by those
 * hard-coded indices.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CodeLabels;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.area.Area;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.HttpTask;
import com.solbetec.data.UploadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.media2.Attachment;
import com.solbetec.media2.MediaFile;
import com.solbetec.media2.NamedId;
import com.solbetec.media2.VideoFile;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click handler for the header buttons, the close listener for uploaded file items,
 * and a visibility listener, so results from child screens are applied when the page comes back
 * into view.
 */
public class TradeleadEditFragment extends Fragment implements View.OnClickListener, UploadingFileItem.OnItemCloseListener, FragmentVisibilityListener {

    private RecyclerView recyclerView;
    /**
     * Public and built once in initRecyclerView; every later refresh goes through
     * notifyItemChanged with a fixed position, so the row order in buildItems must not change
     * without updating those indices.
     */
    public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;

    /**
     * The working copy of the lead: parse and child-screen results write into it, and publish
     * sends a copy of it. A server id greater than 0 means the lead already exists and is updated
     * rather than created.
     */
    public JSONObject tradeLeadData = null;
    /**
     * Ordered from the broadest area down; the last entry is the one stored as area_id and
     * area_name when a new selection arrives.
     */
    public List<Area> areas;
    /**
     * Split by media type from the lead's medias array (1 image, 2 video, anything else audio). An
     * attachment counts as uploaded only once its id is greater than 0.
     */
    public List<Attachment> images;
    public List<Attachment> videos;
    public List<Attachment> audios;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tradelead_edit_fragment, container, false);
    }

    /**
     * Reads the lead from the intent extra "tradelead", which must be a HashMap; anything else
     * leaves tradeLeadData null, so a toast is shown and the activity is finished.
     */
    private void initHeader() {
        Serializable tradelead = getActivity().getIntent().getSerializableExtra("tradelead");
        if (tradelead != null && tradelead instanceof HashMap) tradeLeadData = new JSONObject((HashMap<String, Object>) tradelead);
        if (tradeLeadData == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        TextView textType = (TextView) getView().findViewById(R.id.tv_title);
        textType.setText(tradeLeadData.getString("class_name"));

        RelativeLayout header = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From KitKat on, the header grows by the status bar height, so its content sits below a
        // status bar drawn over the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(params);
        }

        ImageView icon = (ImageView) getView().findViewById(R.id.iv_close);
        int size = DisplayUtils.dpToPx(getActivity(), 30.0F);
        // The tinted close icon is cached by key and pixel size, so the drawable is only converted
        // and tinted on a cache miss.
        Bitmap drawable = BitmapCache.getBitmap("r2131231060", size, size);
        if (drawable != null)
            icon.setImageBitmap(drawable);
        else {
            // SRC_IN with opaque white keeps the icon's alpha shape and paints every visible pixel
            // white.
            drawable = DrawableUtils.drawableToBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.nav_close), 0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            if (drawable != null) {
                icon.setImageBitmap(drawable);
                BitmapCache.putBitmap("r2131231060", size, size, drawable);
            }
        }
        Button button = (Button) getView().findViewById(R.id.btn_close);
        button.setOnClickListener(this);
        button = (Button) getView().findViewById(R.id.btn_publish);
        // The publish button gets a ripple background in two shades of light blue with 4dp
        // corners, built in code instead of from a resource.
        ViewCompat.setBackground(button, DrawableUtils.createRipple(ContextCompat.getColor(getActivity(), R.color.material_color_light_blue_500), ContextCompat.getColor(getActivity(), R.color.material_color_light_blue_700), DisplayUtils.dpToPx(getActivity(), 4.0F)));
        button.setOnClickListener(this);
    }

    /**
     * Must run after initHeader has set tradeLeadData and before initRecyclerView, because the
     * rows read the *_name fields and the lists created here.
     */
    private void parseTradeLeadData() {
        int tradeType = tradeLeadData.getIntValue("type");
        // Each numeric code gets a matching *_name label, so select rows can show text; onShown
        // later overwrites both the code and the name together.
        tradeLeadData.put("type_name", CodeLabels.getTradeTypeName(tradeType));
        int deliveryMode = tradeLeadData.getIntValue("deliver_mode");
        tradeLeadData.put("deliver_mode_name", CodeLabels.getDeliveryMethodName(deliveryMode));
        int shippingMode = tradeLeadData.getIntValue("transport_mode");
        tradeLeadData.put("transport_mode_name", CodeLabels.getShippingMethodName(shippingMode));

        areas = new ArrayList<>(4);
        parseAreas();
        images = new ArrayList<>();
        videos = new ArrayList<>();
        audios = new ArrayList<>();
        // A missing or empty medias array leaves all three lists empty rather than null, so
        // publish and close can loop over them without checks.
        JSONArray medias = tradeLeadData.getJSONArray("medias");
        if (medias != null && medias.size() > 0) {
            for (int i = 0; i < medias.size(); i++) {
                JSONObject kv = medias.getJSONObject(i);
                int type = kv.getIntValue("type");
                Attachment attachment = Attachment.fromJson(kv, getActivity());
                if (type == 1) images.add(attachment);
                else if (type == 2) videos.add(attachment);
                else audios.add(attachment);
            }
        }
    }

    /**
     * Turns the parallel comma-separated id and name strings into Area objects, e.g. ids
     * "1,12,123" with names "A,B,C" gives three areas in that order. Names are expected whenever
     * ids are present, with at least as many entries.
     */
    private void parseAreas() {
        String ids = tradeLeadData.getString("full_area_ids");
        String names = tradeLeadData.getString("full_area_name");
        if (ids != null && ids.length() > 0) {
            // Commas are turned into spaces, so both comma and space separators split the same
            // way.
            ids = ids.replace(",", " ");
            names = names.replace(",", " ");
            String[] codes = ids.split(" ");
            String[] addresses = names.split(" ");
            for (int i = 0; i < codes.length; i++) {
                Area area = new Area();
                // Every id token must be an integer; a non-numeric token makes parseInt throw.
                area.id = Integer.parseInt(codes[i]);
                area.name = addresses[i];
                areas.add(area);
            }
        }
    }

    /**
     * Sets up the adapter, dividers, keyboard hiding, bounce scrolling and its bottom limit. It
     * must run after getView() exists, which onActivityCreated guarantees.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        adapter = new FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem>(buildItems());
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        // Only the four listed row layouts get dividers; the upload layout gets an extra 50dp
        // value that the other three leave at 0.
        com.solbetec.flexibleadapter.decoration.DividerBuilder builder = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_value_right,
                        0, 1, 0, 0)
                .addItemViewType(R.layout.common_item_editor,
                        0, 1, 0, 0)
                .addItemViewType(R.layout.common_item_editor_with_action,
                        0, 1, 0, 0)
                .addItemViewType(R.layout.common_item_editor_upload_file,
                        0, 1, 0, DisplayUtils.dpToPx(getActivity(), 50.0F))
                .withEdge(true).showFirst(false).withDivider(R.drawable.v4_recyclerview_spliter).withDrawOver(true);
        recyclerView.addItemDecoration(builder);

        // Any scroll, even by a pixel, hides the soft keyboard so it does not cover editor rows
        // while the list moves.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                ((MyApplication)recyclerView.getContext().getApplicationContext()).hideKeyboard((Activity) recyclerView.getContext());
            }
        });

        // Headers are shown from the start, so each section header takes an adapter position. That
        // is why the rows sit at 1–6 and 8–13, with the headers at 0 and 7.
        adapter.setMode(2).setAutoScroll(true).setDisplayHeadersAtStartUp(true).setAnimationOnScrolling(false);

        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The bounce layout manager asks this provider for the current scroll offset. It cannot
        // get that from RecyclerView alone because rows are recycled, so the offset is rebuilt
        // from the known row heights.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is the value the provider uses for "no offset known";
                // horizontal bounce is never tracked here.
                return Integer.MIN_VALUE;
            }

            // Scroll offset of the first visible item, computed from the fixed item heights
            @Override
            public int getVerticalOffset() {
                // With no items, or no view bound to the first visible position, the offset is
                // reported as unknown.
                if (layoutManager.getItemCount() <= 0)
                    return Integer.MIN_VALUE;
                int location = Integer.MIN_VALUE;
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                View firstChild = null;
                if (firstVisible != -1)
                    firstChild = firstVisible == -1 ? null : layoutManager.findViewByPosition(firstVisible);
                if (firstChild == null)
                    return Integer.MIN_VALUE;
                // The decorated top is the first child's position including its divider, and is
                // zero or negative once it is scrolled past; subtracting it adds the part already
                // scrolled off.
                int firstChildHeightPx = layoutManager.getDecoratedTop(firstChild);
                int paddingHeight = DisplayUtils.dpToPx(getActivity(), 20.0F);
                int groupHeight = DisplayUtils.dpToPx(getActivity(), 112.0F) + 0;
                int itemHeight = DisplayUtils.dpToPx(getActivity(), 48.0F) + 1;
                // Position 0 is the first header, paddingHeight tall. Positions 1–6 add one
                // itemHeight per row before them, e.g. at density 2 (padding 40, item 97) with
                // firstVisible 3 and top −10, the result is 2*97 + 40 + 10 = 244.
                if (firstVisible == 0) {
                    location = -firstChildHeightPx;
                } else if (firstVisible < 7) {
                    location = (firstVisible - 1) * itemHeight + paddingHeight - firstChildHeightPx;
                } else if (firstVisible == 7) {
                    // Position 7 is the second header: five plain rows plus the first upload group
                    // (position 6) and the first header lie above it.
                    location = 5 * itemHeight + groupHeight + paddingHeight - firstChildHeightPx;
                } else if (firstVisible < 13) {
                    // Positions 8–12 count the five first-section rows plus the select rows of the
                    // second section before them; for 12 that is 9 rows, one group and two
                    // headers.
                    location = (firstVisible - 8 + 5) * itemHeight + groupHeight + 2 * paddingHeight - firstChildHeightPx;
                } else if (firstVisible < 15) {
                    // Positions 13 and up count two upload groups (6 and 12) above them for
                    // position 13; any position 15 or later keeps the unknown value.
                    location = 9 * itemHeight + (firstVisible - 11) * groupHeight + 2 * paddingHeight - firstChildHeightPx;
                }
                return location;
            }
        });

        // Runs once, after the first layout, when the list's real height is known.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so later layout passes do not reset the bounds again.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int paddingHeight = DisplayUtils.dpToPx(getActivity(), 20.0F);
                int groupHeight = DisplayUtils.dpToPx(getActivity(), 112.0F) + 0;
                int itemHeight = DisplayUtils.dpToPx(getActivity(), 48.0F) + 1;
                // The total content height built from the same fixed heights as the offset code: 2
                // headers, 3 upload groups, 9 single rows and a 50dp+1 tail. At density 2 this is
                // 101 + 80 + 672 + 873 = 1726 px.
                int expectedHeight = DisplayUtils.dpToPx(getActivity(), 50.0F) + 1 +
                        2 * paddingHeight + 3 * groupHeight + 9 * itemHeight; //详见buildItems()
                int realHeight = recyclerView.getHeight();

                BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();
                // The bottom bound is how far the content overflows the view. When everything
                // fits, it is clamped to 0 so the list cannot scroll.
                layoutManager.setBounds(0, 0, 0, Math.max(0, expectedHeight - realHeight));
            }
        });
    }

    /**
     * Creates 14 positions in two sections. Section one has a select row, two action inputs, two
     * inputs and the image upload row (6). Section two has four select rows (8–11) and the video
     * (12) and audio (13) upload rows.
     */
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildItems() {
        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = new ArrayList<>();

        int paddingHeight = DisplayUtils.dpToPx(getActivity(), 20.0F);
        int headerColor = ContextCompat.getColor(getActivity(), R.color.main_background_light);
        CommonSectionHeaderItem header;

        // An empty-titled header used only as a padding-height spacer in the background color;
        // every row in this section shares it.
        header = new CommonSectionHeaderItem("", "", paddingHeight, headerColor);
        items.add(new TradeleadEditSelectItem(header, this));
        for (int i = 0; i < 2; i++)
            items.add(new TradeleadEditInputWithActionItem(header, this));
        for (int i = 0; i < 2; i++)
            items.add(new TradeleadEditInputItem(header, this));
        items.add(new TradeleadEditUploadItem(header, this));

        // A new header object starts the second section; the rows added below attach to it instead
        // of the first.
        header = new CommonSectionHeaderItem("", "", paddingHeight, headerColor);
        for (int i = 0; i < 4; i++)
            items.add(new TradeleadEditSelectItem(header, this));
        for (int i = 0; i < 2; i++)
            items.add(new TradeleadEditUploadItem(header, this));

        return items;
    }

    @Override
    public void onPreShow() {

    }

    /**
     * Applies a result left by a child screen in pendingExtras under this class's name. The
     * bundle's "tag" is the adapter position that opened it, and it selects which fields change.
     */
    @Override
    public void onShown() {
        //处理子页面返回数据
        if (getActivity() == null)
            return;
        MyApplication app = ((MyApplication) getActivity().getApplicationContext());
        // No bundle means nothing is waiting, so showing the page again does nothing.
        Bundle bundle = app.pendingExtras.getBundle(TradeleadEditFragment.class.getName());
        if (bundle == null)
            return;
        NamedId sysdata = (NamedId) bundle.getSerializable("selected_sys_data");
        List<Area> selectArea = (List<Area>) bundle.getSerializable("selectarea");
        String address = bundle.getString("address");
        // The defaults lie just outside the valid longitude and latitude ranges, so coordinates
        // are written only when both keys were present in the bundle.
        float longitude = -181;
        float latitude = -91;
        if (bundle.containsKey("longitude") && bundle.containsKey("latitude")) {
            longitude = bundle.getFloat("longitude");
            latitude = bundle.getFloat("latitude");
        }
        // A missing "tag" reads as 0, which matches no case and only refreshes the header row at
        // 0.
        int pos = bundle.getInt("tag");
        switch (pos) {
            case 1:
                if (sysdata != null) {
                    tradeLeadData.put("type", (int)sysdata.id);
                    tradeLeadData.put("type_name", sysdata.name);
                }
                break;
            case 2:
                if (sysdata != null) {
                    tradeLeadData.put("price_unit", (int)sysdata.id);
                    tradeLeadData.put("price_unit_name", sysdata.name);
                }
                break;
            case 3:
                if (sysdata != null) {
                    tradeLeadData.put("weight_unit", (int)sysdata.id);
                    tradeLeadData.put("weight_unit_name", sysdata.name);
                }
                break;
            case 8:
                // Both values must lie in range; a bundle carrying only one of the keys leaves the
                // defaults and writes neither.
                if (longitude >= -180 && latitude >= -90) {
                    tradeLeadData.put("longitude", longitude);
                    tradeLeadData.put("latitude", latitude);
                }
                if (selectArea != null && selectArea.size() > 0) {
                    areas = selectArea;
                    Area area = selectArea.get(selectArea.size() - 1);
                    tradeLeadData.put("area_id", area.id);
                    tradeLeadData.put("area_name", area.name);
                }
                if (address != null && address.length() > 0) {
                    tradeLeadData.put("address", address);
                }
                // The location row at 8 also changes the address shown in the row at 9, so that
                // row is refreshed here and row 8 after the switch.
                adapter.notifyItemChanged(9); //address
                break;
            case 9:
                if (selectArea != null && selectArea.size() > 0) {
                    areas = selectArea;
                    Area area = selectArea.get(selectArea.size() - 1);
                    tradeLeadData.put("area_id", area.id);
                    tradeLeadData.put("area_name", area.name);
                }
                break;
            case 10:
                if (sysdata != null) {
                    tradeLeadData.put("deliver_mode", (int)sysdata.id);
                    tradeLeadData.put("deliver_mode_name", sysdata.name);
                }
                break;
            case 11:
                if (sysdata != null) {
                    tradeLeadData.put("transport_mode", (int)sysdata.id);
                    tradeLeadData.put("transport_mode_name", sysdata.name);
                }
                break;
        }
        // Refreshes the row that started the pick, so its new label is shown.
        adapter.notifyItemChanged(pos);
        // Removing the bundle afterwards keeps the same result from being applied again on the
        // next onShown.
        app.pendingExtras.remove(TradeleadEditFragment.class.getName());
    }

    @Override
    public void onPreHide() {

    }

    @Override
    public void onHidden() {

    }

    /**
     * The three init steps depend on each other in this order: the lead must exist before it is
     * parsed, and the parsed lists must exist before rows are built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initHeader();
        parseTradeLeadData();
        initRecyclerView();
    }

    /**
     * Receives media picked on another screen. The request code names the list to grow: 1 images
     * (row 6), 2 videos (row 12), 3 audios (row 13).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick, or an empty selection, changes nothing.
        if (resultCode != Activity.RESULT_OK) return;
        ArrayList<MediaFile> selectList = (ArrayList<MediaFile>) data.getSerializableExtra("select_list");
        if (selectList == null || selectList.size() <= 0) return;
        List<Attachment> addList = new ArrayList<>(selectList.size());
        for (MediaFile mediaFile : selectList) {
            Attachment item = new Attachment();
            item.video = new VideoFile(mediaFile);
            item.relatedId = tradeLeadData.getIntValue("id");
            // Each new attachment is tied to this lead's id with related type 2; for a lead not
            // yet created the id reads as 0.
            item.relatedType = 2;
            item.type = mediaFile.kind;
            addList.add(item);

            // The upload starts before the item is added to its list; its callbacks only refresh
            // rows and find the item through the shared object.
            uploadMedia(item);
        }
        // Any other request code still starts the uploads but adds the items to no list.
        if (requestCode == 1) {
            images.addAll(addList);
            adapter.notifyItemChanged(6);
        } else if (requestCode == 2) {
            videos.addAll(addList);
            adapter.notifyItemChanged(12);
        } else if (requestCode == 3) {
            audios.addAll(addList);
            adapter.notifyItemChanged(13);
        }
    }

    /**
     * Close finishes the activity with a slide-down animation; publish validates the lead, gathers
     * uploaded attachment ids and posts the lead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.activity_push_bottom_out);
        } else if (v.getId() == R.id.btn_publish) {
            // Publishing stops silently without a network, and while a loading dialog is showing,
            // so a second tap cannot post the lead twice.
            final MyApplication app = (MyApplication) getActivity().getApplicationContext();
            if (!NetworkUtil.isNetworkAvailable(app))
                return;
            if (LoadingDialogFragment.isLoadingShowing(getActivity()))
                return;

            // Checked in this order, and the first failure shows a toast and stops: description
            // present, phone at least 6 characters, price and weight above 0, at least one area.
            String string = tradeLeadData.getString("content");
            if (string == null || string.length() <= 0) {
                Toast.makeText(getActivity(), "描述不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            string = tradeLeadData.getString("link_phone");
            if (string == null || string.length() < 6) {
                Toast.makeText(getActivity(), "电话号码过短！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (tradeLeadData.getFloat("price") <= 0) {
                Toast.makeText(getActivity(), "请输入价格！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (tradeLeadData.getFloat("weight") <= 0) {
                Toast.makeText(getActivity(), "请输入重量！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (areas == null || areas.size() <= 0) {
                Toast.makeText(getActivity(), "请选择所属区域！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Joins ids of uploaded items across images, videos and audios in that order, e.g.
            // images 12 and 15 plus video 30 give "12,15,30". Items without an id whose upload is
            // still marked as running count as failCount.
            String mediaIds = "";
            int imageCount = 0;
            int failCount = 0;
            for (Attachment item : images) {
                if (item.id > 0) {
                    imageCount++;
                    if (mediaIds.length() == 0)
                        mediaIds = String.format("%d", item.id);
                    else
                        mediaIds += String.format(",%d", item.id);
                } else if (item.video.mediaType == 1)
                    failCount++;
            }
            int videoCount = 0;
            for (Attachment item : videos) {
                if (item.id > 0) {
                    videoCount++;
                    if (mediaIds.length() == 0)
                        mediaIds = String.format("%d", item.id);
                    else
                        mediaIds += String.format(",%d", item.id);
                } else if (item.video.mediaType == 1)
                    failCount++;
            }
            int audioCount = 0;
            for (Attachment item : audios) {
                if (item.id > 0) {
                    audioCount++;
                    if (mediaIds.length() == 0)
                        mediaIds = String.format("%d", item.id);
                    else
                        mediaIds += String.format(",%d", item.id);
                } else if (item.video.mediaType == 1)
                    failCount++;
            }
            // At least one uploaded image or video is required; audio alone does not count.
            if (imageCount + videoCount <= 0) {
                Toast.makeText(getActivity(), "至少上传一张图片/一个视频！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Publishing waits while any upload marked as running has no id yet.
            if (failCount > 0) {
                Toast.makeText(getActivity(), "请等待文件上传完毕！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The loading dialog shown here is dismissed in onPostExecute, whatever the result.
            LoadingDialogFragment.showLoadingMessage(getActivity(), "供求信息发布中, 请稍候...");
            app.hideKeyboard(getActivity());

            // The id picks the endpoint: 0 or less publishes a new lead, anything greater updates
            // the existing one.
            int id = tradeLeadData.getIntValue("id");
            DeviceToken deviceToken = DeviceToken.load();
            String token = deviceToken == null ? "" : deviceToken.deviceToken;
            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpResponse httpResponse) {
                    // The response can arrive after the fragment has left its activity; in that
                    // case it is ignored.
                    if (getActivity() == null)
                        return;
                    JSONObject item;
                    int result = 0;
                    // An empty body or unparsable JSON leaves result at 0, which is reported as a
                    // failure.
                    if (httpResponse.body != null && httpResponse.body.length() > 0) {
                        try {
                            item = JSON.parseObject(httpResponse.body);
                            result = item.getIntValue("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LoadingDialogFragment.dismissLoading(getActivity());
                    // Only a positive "result" counts as success, which closes the editor;
                    // otherwise the user stays to retry.
                    if (result > 0) {
                        Toast.makeText(getActivity(), "发布成功!", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), "发布失败!", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            if (id <= 0) {
                String url = app.getApiBaseUrl() + "api/TradeLead/PublishTradeLead";
                JSONObject newMap = new JSONObject(tradeLeadData);
                try {
                    newMap.put("member_id", Long.toString(app.member.memberId));
                    // Only a new lead sends the attachment id list; an update sends the lead
                    // fields without it.
                    newMap.put("attachments", mediaIds);
                    newMap.put("device_type", "1");
                    newMap.put("device_token", token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, newMap).setPost(true)
                        .setUserAgent(DeviceInfo.describeDevice());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                // The update posts a copy of the lead, so the extra member and device fields never
                // enter tradeLeadData.
                String url = app.getApiBaseUrl() + "api/TradeLead/UpdateTradeLead";
                JSONObject newMap = new JSONObject(tradeLeadData);
                try {
                    newMap.put("member_id", Long.toString(app.member.memberId));
                    newMap.put("device_type", "1");
                    newMap.put("device_token", token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, newMap).setPost(true)
                        .setUserAgent(DeviceInfo.describeDevice());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        }
    }

    /**
     * Starts an upload for one attachment and refreshes its upload row as progress arrives and
     * when it ends.
     */
    private void uploadMedia(final Attachment attachment) {
        // Marks the upload as running; publish treats a running item without an id as not
        // finished.
        attachment.video.mediaType = 1;

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        new UploadTask(app, app.member.memberId, app.getApiBaseUrl()) {
            @Override
            protected void onPostExecute(Attachment result) {
                // The finished result's type picks the row to refresh, while progress below uses
                // the passed attachment's type.
                if (result.type == 1)
                    adapter.notifyItemChanged(6);
                else if (result.type == 2)
                    adapter.notifyItemChanged(12);
                else
                    adapter.notifyItemChanged(13);
            }

            @Override
            protected void onProgressUpdate(Double... progress) {
                if (attachment.type == 1)
                    adapter.notifyItemChanged(6);
                else if (attachment.type == 2)
                    adapter.notifyItemChanged(12);
                else
                    adapter.notifyItemChanged(13);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachment);
    }

    /**
     * Removes an attachment when its close button is tapped. For images and videos it first makes
     * sure another uploaded image or video remains.
     */
    @Override
    public void onItemClose(Attachment item) {
        // Counts uploaded images and videos together; with 1 or fewer, removing this one would
        // leave none, so the removal is refused.
        if (item.type == 1 || item.type == 2) {
            String mediaIds = "";
            int imageCount = 0;
            for (Attachment mediaItem : images) {
                if (mediaItem.id > 0) {
                    imageCount++;
                    if (mediaIds.length() == 0)
                        mediaIds = String.format("%d", mediaItem.id);
                    else
                        mediaIds += String.format(",%d", mediaItem.id);
                }
            }
            int videoCount = 0;
            for (Attachment mediaItem : videos) {
                if (mediaItem.id > 0) {
                    videoCount++;
                    if (mediaIds.length() == 0)
                        mediaIds = String.format("%d", mediaItem.id);
                    else
                        mediaIds += String.format(",%d", mediaItem.id);
                }
            }
            if (imageCount + videoCount <= 1) {
                Toast.makeText(getActivity(), "至少保留一张图片/一个视频！", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        // The removal below runs only for an attachment the server has given an id.
        if (item != null && item.id > 0) {
            String folder;
            if (item.type == 1)
                folder = FileUtils.createCacheDir("/Images/", app) + String.format("%d", item.video.fileId);
            else if (item.type == 2)
                folder = FileUtils.createCacheDir("/Videos/", app) + String.format("%d", item.video.fileId);
            else
                folder = FileUtils.createCacheDir("/Audios/", app) + String.format("%d", item.video.fileId);
            // The local cache entry for the file, named by its file id under the folder for its
            // type, is deleted when it exists.
            File file = new File(folder);
            if (file.exists()) {
                FileUtils.deleteFile(file);
                file.delete();
            }
            DeviceToken deviceToken = DeviceToken.load();
            String token = deviceToken == null ? "" : deviceToken.deviceToken;

            // The server delete is sent without waiting, and its response is ignored; the local
            // removal below goes ahead at once.
            String url = app.getApiBaseUrl() + "api/Attachment/DelAttachment";
            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpResponse httpResponse) {
                }
            };
            HashMap<String, String> params = new HashMap<>();
            params.put("attach_id", Integer.toString(item.id));
            params.put("member_id", Long.toString(app.member.memberId));
            params.put("device_type", "1");
            params.put("device_token", token);
            Bundle extras = new Bundle();
            extras.putSerializable("attachment", item);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, extras)
                    .setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

            // The matching entry is also taken out of the lead's medias array, so the JSON kept
            // for publishing stays in step with the lists.
            JSONArray medias = tradeLeadData.getJSONArray("medias");
            if (medias != null && medias.size() > 0) {
                for (int i = 0; i < medias.size(); i++) {
                    JSONObject kv = medias.getJSONObject(i);
                    int id = kv.getIntValue("id");
                    if (id == item.id) {
                        medias.remove(kv);
                        break;
                    }
                }
            }

            // Type picks both the list to remove from and the upload row to refresh, matching the
            // rows used in onActivityResult.
            if (item.type == 1) {
                images.remove(item);
                adapter.notifyItemChanged(6);
            } else if (item.type == 2) {
                videos.remove(item);
                adapter.notifyItemChanged(12);
            } else {
                audios.remove(item);
                adapter.notifyItemChanged(13);
            }
        }
    }
}
