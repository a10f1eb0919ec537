/*
 * Shows the signed-in member's profile as a list with sticky section headers, lets the member edit
 * it, and links a QQ or WeChat account to it. initViews builds the list from app.member, and
 * refreshProfile then reloads the member from the server. Edits made on other screens come back
 * through app.pendingExtras: onShown copies text edits into the member and sends area, location
 * and address to the server, while onResume picks up a WeChat auth code. The QQ and WeChat paths
 * both fill the shared token fields, fetch the third-party nickname and portrait, then open
 * BindAccountFragment through showBindFragment. A picked image goes from onActivityResult to
 * uploadPortrait.
 */
package com.ixmenia.usercenter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.ixmenia.wxapi.WXEntryActivity;
import com.ixmenia.chat.CompanyProfile.ProfileCallback;
import com.solbetec.area.Area;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.data.UploadTask;
import com.solbetec.media2.Attachment;
import com.solbetec.media2.MediaFile;
import com.solbetec.media2.NamedId;
import com.solbetec.media2.VideoFile;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives QQ login callbacks itself as an IUiListener, and navigation visibility events through
 * onShown, which is where it reads results handed back by screens it opened.
 */
public class UserInfoFragment extends Fragment implements View.OnClickListener, FragmentVisibilityListener, IUiListener {

    /**
     * Decoded thumbnail of the portrait being uploaded. It is set when an image is picked and
     * cleared when the upload fails.
     */
    public Bitmap portrait = null;
    /**
     * Upload state for the portrait row: -1 when no upload is running, 0 when one starts, then the
     * latest value reported by UploadTask progress. Each change is followed by
     * notifyItemChanged(1) so the row redraws.
     */
    public double uploadProgress = -1;

    /**
     * Nothing in this class assigns it, so it must be set before a QQ login result reaches
     * onComplete, which calls it without a null check.
     */
    public Tencent tencent;
    /**
     * The openId, accessToken, refreshToken and expiresIn fields are filled by the latest QQ or
     * WeChat authorisation. showBindFragment forwards openId and accessToken, and
     * fetchWeixinUserInfo sends them, so both must be set before either is called.
     */
    public String openId;
    public String accessToken;
    public String refreshToken;
    public int expiresIn;
    public IWXAPI wxApi;
    /**
     * Rows are addressed by fixed position throughout: 1 is the portrait, 2 and 3 are name and
     * email, 5 to 7 are the bind rows, and 9 to 20 are the company fields in buildItems order.
     * That leaves 0, 4 and 8 for the three section headers, as the bounce offsets below also
     * assume.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    private RecyclerView recyclerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because refreshProfile's callback uses the adapter it creates.
        initViews();
        refreshProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login results are handled whatever the resultCode. A missing or blank key_response
        // passes null on to onComplete, which then dismisses the loading dialog and returns.
        if (requestCode == 11101) {// QQ登录返回
            JSONObject response = null;
            if (data != null && data.getExtras() != null) {
                if (data.getExtras().size() > 0) {
                    String content = data.getExtras().getString("key_response");
                    if (content != null && content.trim().length() > 0) {
                        response = JSON.parseObject(content);
                    }
                }
            }
            onComplete(response);
        } else {
            Activity activity = this.getActivity();
            // Other request codes only act on success, so a cancelled picker leaves the portrait
            // and upload state untouched.
            if (resultCode == activity.RESULT_OK) {
                switch (requestCode) {
                    case 1:// 选择了多媒体文件（一般情况下只能是一张）
                        // Only the first selected file is used; an empty or missing list does
                        // nothing.
                        List<MediaFile> selectedList = (ArrayList<MediaFile>) data.getSerializableExtra("select_list");
                        if (selectedList != null && selectedList.size() > 0) {
                            MediaFile mediaFile = selectedList.get(0);

                            // Side length in pixels of a 66dp square, rounded. For example, at
                            // density 2 this gives 132px. The cache is tried first, and the file
                            // is decoded at that size only on a miss.
                            int len = (int) (activity.getResources().getDisplayMetrics().density * 66 + 0.5);
                            Bitmap bitmap = BitmapCache.getBitmap(mediaFile.fileName, len, len);
                            if (bitmap == null) {
                                bitmap = BitmapUtils.decodeSampledFile(mediaFile.fileName, len, len);
                            }
                            portrait = bitmap;

                            {
                                // Setting progress to 0 before the upload starts lets the portrait
                                // row show the new bitmap in its uploading state straight away.
                                uploadProgress = 0;
                                adapter.notifyItemChanged(1);

                                // 上传！
                                VideoFile video = new VideoFile(mediaFile);
                                // Type 1 marks the attachment as a portrait. relatedId 0 and
                                // relatedType -1 tie it to no other record.
                                Attachment attachment = new Attachment();
                                attachment.video = video;
                                attachment.relatedId = 0;
                                attachment.relatedType = -1;
                                attachment.type = 1;// 头像

                                uploadPortrait(attachment);
                            }
                        }
                        break;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        int buttonId = view.getId();
        switch (buttonId) {
            case R.id.btn_back:
                Activity activity = this.getActivity();
                // Back is handled by the shared navigation fragment; if it is absent, the click
                // does nothing.
                NavigationFragment fragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if (fragment != null) {
                    fragment.popBack(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uc_userinfo, container, false);
        return view;
    }

    @Override
    public void onPreShow() {
    }

    /**
     * Runs each time this screen becomes visible. It applies whatever an opened screen stored
     * under this class's name in app.pendingExtras, then removes that bundle so the same result is
     * never applied twice.
     */
    @Override
    public void onShown() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        MyApplication app = (MyApplication)activity.getApplicationContext();

        Bundle extras = app.pendingExtras.getBundle(UserInfoFragment.class.getName());
        if (extras != null) {
            NamedId namedId = (NamedId) extras.getSerializable("textedit");
            if (namedId != null) {
                // A text-edit result carries the row position as its id and the new text as its
                // name. For example, id 3 writes email and updates row 3. Ids 11 and 12 (location,
                // area) have no case, because those rows are updated from the separate extras
                // below.
                switch ((int) namedId.id) {
                    case 2:
                        app.member.name = namedId.name;
                        break;
                    case 3:
                        app.member.email = namedId.name;
                        break;

                    case 9:
                        app.member.companyName = namedId.name;
                        break;
                    case 10:
                        app.member.companyShortName = namedId.name;
                        break;
                    case 13:
                        app.member.address = namedId.name;
                        break;
                    case 14:
                        app.member.webUrl = namedId.name;
                        break;
                    case 15:
                        app.member.telephone = namedId.name;
                        break;
                    case 16:
                        app.member.fax = namedId.name;
                        break;
                    case 17:
                        app.member.taxNo = namedId.name;
                        break;
                    case 18:
                        app.member.deliveryAddress = namedId.name;
                        break;
                    case 19:
                        app.member.mobileNo2 = namedId.name;
                        break;
                    case 20:
                        app.member.mobileNo3 = namedId.name;
                        break;
                }

                UserInfoItem item = (UserInfoItem) adapter.getItem((int) namedId.id);
                item.value = namedId.name;
                adapter.notifyItemChanged((int) namedId.id);
            }

            // Area, location and address changes are gathered into one properties object and sent
            // in a single server request. The rows change only if the server accepts it.
            JSONObject properties = new JSONObject();

            // 区域ID？
            List<Area> selectedArea = (List<Area>) extras.getSerializable("selectarea");
            // Only the last, most specific area's id is sent.
            if (selectedArea != null && selectedArea.size() > 0) {
                properties.put("area_id", String.valueOf(selectedArea.get(selectedArea.size() - 1).id));
            }

            // 公司位置？经度纬度？
            float latitude = -91, longitude = -181;
            // The defaults -91 and -181 lie outside valid latitude and longitude. The response
            // handler can therefore tell whether a location came back by checking that both are at
            // least -90 and -180.
            if (extras.containsKey("latitude") && extras.containsKey("longitude")) {
                latitude = extras.getFloat("latitude");
                longitude = extras.getFloat("longitude");
                properties.put("latitude", String.valueOf(latitude));
                properties.put("longitude", String.valueOf(longitude));
            }

            // 公司地址？
            String address = null;
            if (extras.containsKey("address")) {
                address = extras.getString("address");
                properties.put("address", address);
            }

            // With no area, location or address present, no request is sent and no loading dialog
            // is shown.
            if (properties != null && properties.size() > 0) {

                DeviceToken device = DeviceToken.load();
                // A missing stored device token is sent as an empty string.
                final String deviceToken = device == null ? "" : device.deviceToken;

                // Copies are made because the anonymous HttpTask can only use effectively final
                // locals, and latitude, longitude and address are reassigned above.
                final String capturedAddress = address;
                final float capturedLng = longitude;
                final float capturedLat = latitude;

                HttpTask task = new HttpTask() {
                    protected void onResponse(HttpResponse result) {

                        int resultCode = 0;

                        // An empty or missing body leaves resultCode at 0, so it counts as a
                        // failure.
                        if (result.body != null && result.body.length() > 0) {
                            JSONObject object = JSON.parseObject(result.body);
                            resultCode = object.getIntValue("result");
                        }

                        if (resultCode > 0) {

                            // The whole chain is kept as space-separated ids and names. For
                            // example, areas with ids 1, 35 and 3501 give fullAreaIds "1 35 3501",
                            // and the names are joined the same way for row 12.
                            if (selectedArea != null && selectedArea.size() > 0) {
                                String ids = "";
                                String names = "";
                                for (Area area : selectedArea) {
                                    if (ids.length() == 0) {
                                        ids = String.valueOf(area.id);
                                    } else {
                                        ids = String.format("%s %d", ids, area.id);
                                    }

                                    if (names.length() == 0) {
                                        names = area.name;
                                    } else {
                                        names = String.format("%s %s", names, area.name);
                                    }
                                }
                                app.member.fullAreaIds = ids;
                                app.member.fullAreaName = names;

                                UserInfoItem areaItem = (UserInfoItem) adapter.getItem(12);
                                areaItem.value = names;
                                adapter.notifyItemChanged(12);
                            }

                            // A blank address is not written to the member, even though it was
                            // sent to the server.
                            if (capturedAddress != null && capturedAddress.trim().length() > 0) {
                                app.member.address = capturedAddress;

                                UserInfoItem addressItem = (UserInfoItem) adapter.getItem(13);
                                addressItem.value = capturedAddress;
                                adapter.notifyItemChanged(13);
                            }

                            // True only when real coordinates came back, because the defaults were
                            // -91 and -181.
                            if (capturedLng >= -180 && capturedLat >= -90) {
                                app.member.longitude = capturedLng;
                                app.member.latitude = capturedLat;

                                UserInfoItem locationItem = (UserInfoItem) adapter.getItem(11);
                                locationItem.value = String.format("(%f, %f)", capturedLng, capturedLat);
                                adapter.notifyItemChanged(11);
                            }

                        } else {
                            Toast.makeText(getActivity(), "更新失败!", Toast.LENGTH_SHORT).show();
                        }

                        // The loading dialog is dismissed on both success and failure.
                        LoadingDialogFragment.dismissLoading(getActivity());
                    }

                    @Override
                    protected void onPostExecute(HttpTask.HttpResponse result) {
                        onResponse(result);
                    }
                };
                // The dialog is shown before the request runs, so the response handler always has
                // one to dismiss.
                LoadingDialogFragment.showLoading(activity);

                final String url = app.getApiBaseUrl() + "api/Membership/UpdateProperties";

                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("member_id", Long.toString(app.member.memberId));
                    // properties is nested as a JSON string rather than as an object.
                    jsonParams.put("properties", properties.toJSONString());
                    jsonParams.put("device_type", "1");
                    jsonParams.put("device_token", deviceToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sent as a POST with the device description as the user agent, on the shared
                // thread pool so it can run alongside other tasks.
                HttpRequest request = new HttpRequest(url, jsonParams).setPost(true).setUserAgent(DeviceInfo.describeDevice());
                task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
            }

            // A bundle from BindAccountFragment only refreshes the bind row for its type: 1
            // refreshes row 7, 2 refreshes row 6 (QQ), and 3 refreshes row 5 (WeChat).
            Bundle bundle = extras.getBundle("bind_arguments");
            if (bundle != null && bundle.size() > 0) {
                final int type = bundle.getInt("bind_type");
                switch (type) {
                    case 1:
                        adapter.notifyItemChanged(7);
                        break;
                    case 2:
                        adapter.notifyItemChanged(6);
                        break;
                    case 3:
                        adapter.notifyItemChanged(5);
                        break;
                }
            }

            app.pendingExtras.remove(UserInfoFragment.class.getName());
        }
    }

    @Override
    public void onPreHide() {
    }

    @Override
    public void onHidden() {
    }

    /**
     * Uploads the picked portrait and drives the portrait row's progress display. Progress and
     * completion come back on the main thread through AsyncTask's onProgressUpdate and
     * onPostExecute, which forward to the two handlers.
     */
    private void uploadPortrait(Attachment attachment) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        UploadTask task = new UploadTask(app, app.member.memberId, app.getApiBaseUrl()) {

            protected void onUploadFinished(Attachment result) {
                // 1、更新头像文件的ID
                // 2、上传完成刷新HeaderView
                // 3、出错提示，并刷新HeaderView
                uploadProgress = -1;
                // Upload success is judged by the returned mediaType being 2. Only then is the new
                // file id stored on the member; otherwise the preview bitmap is dropped.
                if (result.video.mediaType == 2) {
                    app.member.portraitFileId = result.video.fileId;
                } else {
                    portrait = null;
                    Toast.makeText(getActivity(), "头像上传失败", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyItemChanged(1);
            }

            protected void onUploadProgress(Double... values) {
                // Only the first reported value is used as the current progress.
                uploadProgress = values[0];
                adapter.notifyItemChanged(1);
            }

            @Override
            protected void onPostExecute(Attachment result) {
                onUploadFinished(result);
            }

            @Override
            protected void onProgressUpdate(Double[] values) {
                onUploadProgress(values);
            }
        };
        task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, attachment);
    }

    /**
     * Builds the rows in the order the fixed positions used elsewhere rely on, so inserting or
     * reordering rows means changing every position constant in this class, including the bounce
     * offsets and the 998dp total height.
     */
    private List<FlexibleItem> buildItems() {
        List<FlexibleItem> items = new ArrayList<>();

        // The portrait, name and email share a 35dp transparent header. The bind rows and the
        // company rows each get their own 20dp header.
        int height20 = DisplayUtils.dpToPx(getActivity(), 35);
        CommonSectionHeaderItem sectionHeader20 = new CommonSectionHeaderItem("", "", height20, ContextCompat.getColor(getActivity(), android.R.color.transparent));

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // The portrait row gets this fragment so it can reach the upload state fields.
        items.add(new UserInfoPortraitItem(this, app.member, sectionHeader20));
        items.add(new UserInfoItem("会员昵称", app.member.name, R.layout.common_item_value_right, sectionHeader20));
        items.add(new UserInfoItem("电子邮箱", app.member.email, R.layout.common_item_value_right, sectionHeader20));

        int height40 = DisplayUtils.dpToPx(getActivity(), 20);
        CommonSectionHeaderItem sectionHeader40 = new CommonSectionHeaderItem("", "", height40, ContextCompat.getColor(getActivity(), android.R.color.transparent));

        // Three identical bind rows are added; the rows themselves decide which account each one
        // shows.
        for (int i = 0; i < 3; i++) {
            items.add(new UserInfoBindItem(this, sectionHeader40));
        }

        int height60 = DisplayUtils.dpToPx(getActivity(), 20);
        CommonSectionHeaderItem sectionHeader60 = new CommonSectionHeaderItem("", "", height60, ContextCompat.getColor(getActivity(), android.R.color.transparent));

        items.add(new UserInfoItem("公司名称", app.member.companyName, R.layout.common_item_value_below, sectionHeader60));
        items.add(new UserInfoItem("公司简称", app.member.companyShortName, R.layout.common_item_value_right, sectionHeader60));
        // Location is shown as "(longitude, latitude)" with %f's six decimals, the same format the
        // update handler uses.
        items.add(new UserInfoItem("公司位置", String.format("(%f, %f)", app.member.longitude, app.member.latitude), R.layout.common_item_value_right, sectionHeader60));
        items.add(new UserInfoItem("所属区域", app.member.fullAreaName, R.layout.common_item_value_right, sectionHeader60));
        items.add(new UserInfoItem("公司地址", app.member.address, R.layout.common_item_value_below, sectionHeader60));
        items.add(new UserInfoItem("企业网址", app.member.webUrl, R.layout.common_item_value_below, sectionHeader60));
        items.add(new UserInfoItem("固定电话", app.member.telephone, R.layout.common_item_value_right, sectionHeader60));
        items.add(new UserInfoItem("传真号码", app.member.fax, R.layout.common_item_value_right, sectionHeader60));
        items.add(new UserInfoItem("企业税号", app.member.taxNo, R.layout.common_item_value_right, sectionHeader60));
        items.add(new UserInfoItem("收货地址", app.member.deliveryAddress, R.layout.common_item_value_below, sectionHeader60));
        items.add(new UserInfoItem("其它手机1", app.member.mobileNo2, R.layout.common_item_value_right, sectionHeader60));
        items.add(new UserInfoItem("其它手机2", app.member.mobileNo3, R.layout.common_item_value_right, sectionHeader60));

        return items;
    }

    private void initViews() {

        View view = getView();
        RelativeLayout header = (RelativeLayout) view.findViewById(R.id.rl_header);
        // On API 19 and above the header is made taller by the status bar height, so its content
        // sits below the status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            header.setLayoutParams(params);
        }

        // 返回按钮
        Button backButton = (Button) header.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // 适配器
        adapter = new FlexibleAdapter<>(buildItems());
        // The items come from app.member as it stands at this point. refreshProfile later calls
        // notifyDataSetChanged once fresher data arrives.
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);//Size of RV will not change

        // Headers are shown from the start and stick to the top while their section scrolls.
        adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);

        // Dividers are one pixel high under each row type. Right-valued rows are inset 35dp on the
        // right, and edges are drawn over the content.
        DividerBuilder builder = new DividerBuilder(this.getActivity()).addItemViewType(R.layout.common_item_value_right, 0, 1, 0, DisplayUtils.dpToPx(getActivity(), 35)).addItemViewType(R.layout.common_item_value_below, 0, 1, 0, 0).addItemViewType(R.layout.uc_item_userinfo_bind, 0, 1, 0, 0).withEdge(true).withDivider(R.drawable.v4_recyclerview_spliter).withDrawOver(true);
        recyclerView.addItemDecoration(builder);

        // 关闭动画
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        // The bounce manager asks the provider for the vertical offset of the current scroll
        // position, computed from fixed row heights because the rows are not all laid out.
        // Integer.MIN_VALUE is returned when no offset can be computed.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {

            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int result = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    View viewFirst = null;
                    if (pos != RecyclerView.NO_POSITION) {
                        viewFirst = layoutManager.findViewByPosition(pos);
                    }

                    // 按首个可见条目所在分组计算回弹位置
                    if (viewFirst != null) {
                        DisplayMetrics displayMetrics = UserInfoFragment.this.getResources().getDisplayMetrics();
                        // Each branch adds the dp start of the first visible row's section, plus
                        // 48dp per row before it within that section, then subtracts the row's
                        // current top. For example, at density 2 with position 3 and top -20, this
                        // gives (107+48)*2+20 = 330.
                        if (pos == 0) {
                            result = (int) (0 - viewFirst.getTop() + 0.5);
                        } else if (pos == 1) {
                            result = (int) (0 + 35 * displayMetrics.density - viewFirst.getTop() + 0.5);
                        } else if (pos < 4) {
                            pos = pos - 2;
                            result = (int) (0 + (107 + pos * 48) * displayMetrics.density - viewFirst.getTop() + 0.5);
                        } else if (pos == 4) {
                            result = (int) (0 + 203 * displayMetrics.density - viewFirst.getTop() + 0.5);
                        } else if (pos < 8) {
                            pos = pos - 5;
                            result = (int) (0 + (223 + pos * 48) * displayMetrics.density - viewFirst.getTop() + 0.5);
                        } else if (pos == 8) {
                            result = (int) (0 + 367 * displayMetrics.density - viewFirst.getTop() + 0.5);
                        } else {
                            pos = pos - 9;
                            result = (int) (0 + (387 + pos * 48) * displayMetrics.density - viewFirst.getTop() + 0.5);
                        }
                    }
                }
                return result;
            }
        });
        // The bottom bounce bound needs the list's real height, so it is set once after the first
        // layout. The listener removes itself first so later layouts don't recompute it.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 998 代表的是全部条目的高度
                int bottom = (int) (998 * UserInfoFragment.this.getResources().getDisplayMetrics().density + 0.5);
                // Scroll range is total content height minus the visible height, clamped at 0. For
                // example, at density 3, 998dp is 2994px; with a 2000px list this leaves 994, and
                // a list taller than the content gets 0.
                bottom = Math.max(0, bottom - recyclerView.getHeight());
                ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).setBounds(0, 0, 0, bottom);
            }
        });
    }

    /**
     * Reloads the member's details only for a logged-in member (memberId above 0). The list is
     * redrawn whether or not the load succeeded.
     */
    private void refreshProfile() {
        MyApplication app = (MyApplication) getActivity().getApplication();
        if (app.member.memberId > 0) {
            DeviceToken token = DeviceToken.load();
            String deviceToken = token == null ? "" : token.deviceToken;
            app.member.loadDetail(new ProfileCallback() {
                @Override
                public void onResult(boolean result) {
                    adapter.notifyDataSetChanged();
                }
            }, app.getWebBaseUrl(), app.member.memberId, deviceToken);
        }
    }

    /**
     * Opens the bind screen with the current openId and accessToken, so it must only be called
     * after a QQ or WeChat authorisation has set them. An existing BindAccountFragment found by
     * tag is reused and its arguments replaced. fragment_tag names this class so the result comes
     * back under its key in pendingExtras for onShown.
     */
    public void showBindFragment(int bindType, int switchFlag, String portraitUrl, String nickName) {
        Activity activity = this.getActivity();
        NavigationFragment fragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if (fragment != null) {
            FragmentManager manager = fragment.getCurrentManager();
            String fragmentTage = BindAccountFragment.class.getName();
            BindAccountFragment nextFragment = (BindAccountFragment) manager.findFragmentByTag(fragmentTage);
            if (nextFragment == null) {
                nextFragment = new BindAccountFragment();
            }

            Bundle args = new Bundle();
            args.putString("fragment_tag", UserInfoFragment.class.getName());
            args.putInt("bind_type", bindType);
            args.putInt("switch_flag", switchFlag);
            args.putString("bind_open_id", openId);
            args.putString("bind_access_token", accessToken);
            args.putString("bind_portrait_url", portraitUrl);
            args.putString("bind_nick_name", nickName);

            nextFragment.setArguments(args);

            fragment.pushFragment(nextFragment, fragmentTage);
        }
    }

    /**
     * Any QQ SDK error ends the login: the message is shown and the loading dialog closed.
     */
    @Override
    public void onError(UiError error) {
        Toast.makeText(this.getActivity(), error.errorMessage, Toast.LENGTH_SHORT).show();
        LoadingDialogFragment.dismissLoading(this.getActivity());
    }

    @Override
    public void onComplete(Object result) {
        // This only proceeds while the loading dialog is up, so a result arriving after the dialog
        // was dismissed or cancelled is dropped. A null result, as passed from onActivityResult
        // when no response extra came back, dismisses the dialog and also ends here.
        if (!LoadingDialogFragment.isLoadingShowing(this.getActivity()) || result == null) {
            if (result == null) {
                LoadingDialogFragment.dismissLoading(this.getActivity());
            }
            return;
        }

        // The SDK may deliver the token as a fastjson object or as a JSON string; any other type
        // leaves object null and is treated as an authorisation failure.
        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        } else if (result instanceof String) {
            object = JSON.parseObject((String) result);
        }

        if (object != null) {
            final String access_token = JsonUtils.getString(object, "access_token");
            // A blank access token is a failure. Otherwise the tokens are stored, with pay_token
            // kept as refreshToken.
            if (access_token != null && access_token.trim().length() > 0) {
                accessToken = access_token;
                openId = JsonUtils.getString(object, "openid");
                refreshToken = JsonUtils.getString(object, "pay_token");
                expiresIn = JsonUtils.getInt(object, "expires_in");

                final MyApplication app = (MyApplication)getActivity().getApplicationContext();

                // 判断openid是否和已绑定的账号相同
                if (app.member.thirdParties != null && app.member.thirdParties.size() > 0) {
                    // Only the first QQ entry among the member's third parties is compared.
                    // Relinking the same QQ account stops here with a message.
                    for (int i = 0; i < app.member.thirdParties.size(); i++) {
                        JSONObject item = app.member.thirdParties.getJSONObject(i);
                        if (item == null) {
                            continue;
                        }

                        String provider = JsonUtils.getString(item, "provider");
                        if ("qq".equals(provider)) {
                            String sqid = JsonUtils.getString(item, "open_id");
                            if (sqid.equals(openId)) {
                                LoadingDialogFragment.dismissLoading(getActivity());
                                Toast.makeText(getActivity(), "原QQ号与新QQ号相同", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        }
                    }
                }

                // The QQ SDK needs the new openId and token before it can query the user's
                // profile. The expiry is passed as a decimal string.
                tencent.setOpenId(openId);
                tencent.setAccessToken(access_token, String.valueOf(expiresIn));

                UserInfo userInfoApi = new UserInfo(getActivity(), tencent.getQQToken());
                userInfoApi.getUserInfo(new IUiListener() {
                    @Override
                    public void onError(UiError error) {
                        LoadingDialogFragment.dismissLoading(UserInfoFragment.this.getActivity());
                        Toast.makeText(UserInfoFragment.this.getActivity(), error.errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Object result) {
                        if (!LoadingDialogFragment.isLoadingShowing(UserInfoFragment.this.getActivity()) || result == null) {
                            return;
                        }

                        JSONObject object = null;
                        // The profile may arrive as an org.json object, a fastjson object or a
                        // string. An org.json object is converted by reparsing its text.
                        if (result instanceof org.json.JSONObject) {
                            object = JSON.parseObject(result.toString());
                        } else if (result instanceof JSONObject) {
                            object = (JSONObject) result;
                        } else if (result instanceof String) {
                            object = JSON.parseObject((String) result);
                        }

                        String nick_name = null, portrait_url = null;
                        if (object != null) {
                            // The larger figureurl_qq_2 portrait is preferred, falling back to
                            // figureurl_qq_1 when it is empty.
                            portrait_url = JsonUtils.getString(object, "figureurl_qq_2");
                            if (portrait_url == null || portrait_url.length() <= 0) {
                                portrait_url = JsonUtils.getString(object, "figureurl_qq_1");
                            }

                            nick_name = JsonUtils.getString(object, "nickname");
                        }

                        // A nickname is the test for a usable profile. Without one, a timed
                        // message is shown for 2000 ms instead of opening the bind screen.
                        if (nick_name != null && nick_name.length() > 0) {

                            int switchFlag = 0;

                            // 判断是切换账号还是新绑定账号
                            if (app.member.thirdParties != null && app.member.thirdParties.size() > 0) {
                                // switchFlag is 1 when the member already has any QQ link, so the
                                // bind screen replaces that account instead of adding a new one.
                                for (int i = 0; i < app.member.thirdParties.size(); i++) {
                                    JSONObject item = app.member.thirdParties.getJSONObject(i);
                                    if (item == null) {
                                        continue;
                                    }

                                    String provider = JsonUtils.getString(item, "provider");
                                    if ("qq".equals(provider)) {
                                        switchFlag = 1;
                                        break;
                                    }
                                }
                            }

                            // Bind type 2 is QQ here; fetchWeixinUserInfo uses 3 for WeChat.
                            showBindFragment(2, switchFlag, portrait_url, nick_name);

                            LoadingDialogFragment.dismissLoading(UserInfoFragment.this.getActivity());
                        } else {
                            LoadingDialogFragment.showLoadingTimed(UserInfoFragment.this.getActivity(), "获取QQ用户信息失败!", 2000);
                        }
                    }

                    @Override
                    public void onCancel() {
                        LoadingDialogFragment.dismissLoading(UserInfoFragment.this.getActivity());
                    }
                });
            } else {
                LoadingDialogFragment.dismissLoading(this.getActivity());
                Toast.makeText(this.getActivity(), "QQ授权失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            LoadingDialogFragment.dismissLoading(this.getActivity());
            Toast.makeText(this.getActivity(), "QQ授权失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling the QQ login only closes the loading dialog.
     */
    @Override
    public void onCancel() {
        LoadingDialogFragment.dismissLoading(this.getActivity());
    }

    /**
     * Exchanges a WeChat authorisation code for tokens on the WeChat sns/oauth2/access_token
     * endpoint. On success it moves on to fetchWeixinUserInfo, which needs the stored openId and
     * accessToken.
     */
    public void fetchWeixinAccessToken(String code) {

        HttpTask task = new HttpTask() {
            protected void onResponse(HttpResponse result) {
                // A missing response or body gives a null object and a null token, which leads to
                // the failure message below.
                JSONObject object = (result == null || result.body == null) ? null : JSON.parseObject(result.body);
                final String access_token = object == null ? null : object.getString("access_token");
                if (access_token != null && access_token.length() > 0) {
                    accessToken = access_token;
                    openId = object.getString("openid");
                    refreshToken = object.getString("refresh_token");
                    expiresIn = object.getIntValue("expires_in");
                    if (UserInfoFragment.this.getActivity() != null) {
                        MyApplication app = (MyApplication) UserInfoFragment.this.getActivity().getApplicationContext();
                        if (app.member.thirdParties != null && app.member.thirdParties.size() > 0) {
                            // When the new WeChat account matches a linked one, this only shows a
                            // toast; the flow still goes on to fetch the user info.
                            for (int i = 0; i < app.member.thirdParties.size(); i++) {
                                JSONObject item = app.member.thirdParties.getJSONObject(i);
                                String provider = item.getString("provider");
                                if ("wx".equals(provider)) {
                                    JsonUtils.getString(item, "nick_name", "");
                                    String sXid = JsonUtils.getString(item, "open_id", "");
                                    if (sXid.equals(openId)) {
                                        Toast.makeText(getActivity(), "原微信号与新微信号相同", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }
                // Only a null token counts as a failure here; any non-null token moves on, and the
                // loading message is updated first.
                if (access_token == null) {
                    LoadingDialogFragment.showLoadingTimed(UserInfoFragment.this.getActivity(), "获取授权信息失败!", 2000);
                } else {
                    LoadingDialogFragment.showLoadingMessage(UserInfoFragment.this.getActivity(), "正在获取微信用户信息...");
                    UserInfoFragment.this.fetchWeixinUserInfo();
                }
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse result) {
                onResponse(result);
            }
        };

        // The code is exchanged with grant_type authorization_code, together with the app id and
        // secret.
        Map<String, String> params = new HashMap<>();
        try {
            String WX_APPID = "YOUR_WX_APP_ID";
            String WX_APPSECRET = "YOUR_WX_APP_SECRET";
            params.put("appid", WX_APPID);
            params.put("secret", WX_APPSECRET);
            params.put("code", code);
            params.put("grant_type", "authorization_code");// 传递的是code
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest(((MyApplication) getActivity().getApplicationContext()).getWechatBaseUrl() + "sns/oauth2/access_token", params);
        task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Queries WeChat's sns/userinfo with the stored token and openId. A profile with a nickname
     * opens the bind screen as bind type 3.
     */
    private void fetchWeixinUserInfo() {

        HttpTask task = new HttpTask() {

            protected void onResponse(HttpResponse result) {

                // 0 means a new link and 1 means switching, which is set when any WeChat link
                // already exists.
                int bindStatus = 0;// 0，新绑定，1，切换账号

                // Returns quietly if the fragment has lost its activity while the request ran.
                if (UserInfoFragment.this.getActivity() == null) {
                    return;
                }

                JSONObject object = null;
                if (result != null && result.body != null) {
                    object = JSON.parseObject(result.body);
                }

                String headImgUrl = null;
                String nickname = null;
                if (object != null) {
                    headImgUrl = JsonUtils.getString(object, "headimgurl");
                    nickname = JsonUtils.getString(object, "nickname");
                }

                MyApplication app = (MyApplication)UserInfoFragment.this.getActivity().getApplicationContext();

                // A blank nickname is a failure; a timed message is shown for 2000 ms instead.
                if (nickname != null && nickname.trim().length() > 0) {
                    LoadingDialogFragment.dismissLoading(getActivity());

                    // 判断是切换账号还是新绑定账号
                    if (app.member.thirdParties != null && app.member.thirdParties.size() > 0) {
                        for (int i = 0; i < app.member.thirdParties.size(); i++) {
                            JSONObject item = app.member.thirdParties.getJSONObject(i);
                            String provider = item.getString("provider");
                            if ("wx".equals(provider)) {
                                bindStatus = 1;
                                break;
                            }
                        }
                    }

                    showBindFragment(3, bindStatus, headImgUrl, nickname);
                } else {
                    LoadingDialogFragment.showLoadingTimed(UserInfoFragment.this.getActivity(), "获取微信用户信息失败!", 2000);
                }
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse result) {
                onResponse(result);
            }
        };

        Map<String, String> params = new HashMap<>();
        try {
            // lang zh_CN asks WeChat for names in Chinese.
            params.put("access_token", accessToken);
            params.put("openid", openId);
            params.put("lang", "zh_CN");// 中文
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest request = new HttpRequest(((MyApplication) getActivity().getApplicationContext()).getWechatBaseUrl() + "sns/userinfo", params);
        task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * After WeChat authorisation, WXEntryActivity leaves the auth code in pendingExtras under its
     * own class name, and this picks it up when the screen resumes.
     */
    @Override
    public void onResume() {
        // 微信授权后返回
        super.onResume();
        Activity activity = this.getActivity();
        MyApplication app = (MyApplication) activity.getApplicationContext();

        String authCode = null;
        String key = WXEntryActivity.class.getName();
        Bundle extras = app.pendingExtras.getBundle(key);
        if (extras != null) {
            authCode = extras.getString("wx_auth_code", null);
        }

        if (authCode != null) {
            // Codes of one character or fewer are not exchanged; they only close the loading
            // dialog.
            if (authCode.length() > 1) {
                LoadingDialogFragment.showLoadingMessage(this.getActivity(), "正在获取授权信息...");
                fetchWeixinAccessToken(authCode);
            } else {
                LoadingDialogFragment.dismissLoading(this.getActivity());
            }
        }

        // The bundle is removed even when it held no code, so a later resume never reuses the same
        // code.
        if (extras != null) {
            app.pendingExtras.remove(key);
        }
    }
}
