/*
 * Edits or creates a bulletin record passed in through the hosting activity's intent, shows it as
 * a bouncing list of input and upload rows, and sends it to the server. After the view exists,
 * onActivityCreated loads the record into a JSONObject and splits its media entries into image and
 * video lists, then builds the list, whose rows receive this fragment itself. Files picked
 * elsewhere come back through onActivityResult, are wrapped as attachments and uploaded in the
 * background, and adapter row 3 is refreshed for images and row 4 for videos. Closing an
 * attachment removes it on the server and locally, and the publish button checks the record before
 * posting it to the publish or update endpoint.
 */
package com.ixmenia.bulletin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradelead.UploadingFileItem;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.HttpTask;
import com.solbetec.data.UploadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.media2.Attachment;
import com.solbetec.media2.MediaFile;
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
import java.util.Map;

/**
 * Also acts as the click listener for the header buttons and as the close listener for attachment
 * rows.
 */
public class BulletinEditFragment extends Fragment
        implements View.OnClickListener, UploadingFileItem.OnItemCloseListener {

    /**
     * Found in setupRecyclerView; the global-layout listener reads its height once the first
     * layout is done.
     */
    private RecyclerView recyclerView;
    /**
     * Kept public and refreshed by row index, so code that changes images or videos must notify
     * row 3 or row 4 afterwards.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Filled from medias entries of type 1 and from images picked with request code 1; an entry
     * with id above 0 exists on the server, while one with id 0 or less and mediaType 1 is still
     * uploading.
     */
    public List<Attachment> images;
    /**
     * Same rules as images, for medias entries of type 2 and picks with request code 2.
     */
    public List<Attachment> videos;
    /**
     * Stays null until loadBulletin finds a HashMap under the "bulletin" extra; every later
     * handler reads and writes this object.
     */
    public JSONObject bulletin = null;

    public BulletinEditFragment() {
        // Required empty public constructor
    }

    /**
     * Must run after onCreateView, because it reads views through getView(), and before
     * setupRecyclerView, because it creates the image and video lists used later.
     */
    private void loadBulletin() {

        Intent intent = getActivity().getIntent();
        Serializable obj = intent.getSerializableExtra("bulletin");
        // An extra of any other type leaves bulletin null and takes the error path below.
        if (obj != null && obj instanceof HashMap){
            bulletin = new JSONObject((HashMap)obj);
        }
        if (bulletin == null) {
            // With no record the activity is finished at once.
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            TextView tvTitle = (TextView) getView().findViewById(R.id.tv_title);
            int bulletinId = bulletin.getIntValue("id");
            int bulletinType = bulletin.getIntValue("type");

            // An id above 0 means an existing record, so the header shows the edit title for the
            // type; otherwise it shows the publish title. For example, id 0 with type 1 shows the
            // publish title for type 1, and id 5 with type 2 shows the edit title for type 2.
            if (bulletinId > 0) {
                tvTitle.setText(bulletinType == 1 ? "编辑公告" : "编辑招标");
            } else {
                tvTitle.setText(bulletinType == 1 ? "发布公告" : "发布招标");
            }

            RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);
            // From API 19 the header is made taller by the status bar height, e.g. 112 px plus a
            // 48 px status bar gives 160 px, so its content is not drawn under the bar.
            if (Build.VERSION.SDK_INT >= 19){
                ViewGroup.LayoutParams lp = relativeLayout.getLayoutParams();
                lp.height += DisplayUtils.getStatusBarHeight(getActivity());
                relativeLayout.setLayoutParams(lp);
            }

            //关闭图标
            ImageView ivClose = (ImageView) getView().findViewById(R.id.iv_close);
            int size = DisplayUtils.dpToPx(getActivity(), 30);
            String cacheKey = "r2131231060";
            // The tinted icon is cached under a fixed key and its pixel size, so one at 30 dp (60
            // px at 2 px per dp) is drawn only once and reused later.
            Bitmap bitmap1 = BitmapCache.getBitmap(cacheKey, size, size);
            if (bitmap1 != null) {
                ivClose.setImageBitmap(bitmap1);
            } else {
                // On a cache miss the drawable is tinted white with SRC_IN and stored under the
                // same key and size.
                bitmap1 = DrawableUtils.drawableToBitmap(
                        ContextCompat.getDrawable(getActivity(), R.drawable.nav_close),
                        Color.WHITE, PorterDuff.Mode.SRC_IN);
                if (bitmap1 != null) {
                    ivClose.setImageBitmap(bitmap1);
                    BitmapCache.putBitmap(cacheKey, size, size, bitmap1);
                }
            }

            ((Button)getView().findViewById(R.id.btn_close)).setOnClickListener(this);//close view
            ((Button)getView().findViewById(R.id.btn_publish)).setOnClickListener(this);

            // New lists are made here, so every open starts from the record's own media.
            images = new ArrayList<>();
            videos = new ArrayList<>();
            JSONArray jsonArray = bulletin.getJSONArray("medias");
            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i ++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    int type = object.getIntValue("type");
                    Attachment item = Attachment.fromJson(object, getActivity());
                    // Entries whose type is neither 1 nor 2 are parsed but kept in neither list.
                    if (type == 1){//image
                        images.add(item);
                    } else if (type == 2){//video
                        videos.add(item);
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter, dividers, keyboard hiding and bounce bounds; the offsets and bounds
     * below assume the rows made by buildItems.
     */
    private void setupRecyclerView(){
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<>(buildItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        //Add dividers
        DividerBuilder divider = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_value_right, 0, 1, 0, 0)
                .addItemViewType(R.layout.common_item_editor, 0, 1, 0, 0)
                .addItemViewType(R.layout.common_item_editor_with_action, 0, 1, 0, 0)
                .addItemViewType(R.layout.common_item_editor_upload_file, 0, 1, 0, DisplayUtils.dpToPx(getActivity(), 50))
                .withEdge(true)
                .showFirst(false)
                .withDivider(R.drawable.v4_recyclerview_spliter)
                .withDrawOver(true);
        // Upload rows get a 50 dp inset on the last parameter, unlike the other row layouts.
        recyclerView.addItemDecoration(divider);

        // Any scroll callback hides the soft keyboard, so the rows' editors lose it while the list
        // moves.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                MyApplication me = (MyApplication) recyclerView.getContext().getApplicationContext();
                me.hideKeyboard((Activity)recyclerView.getContext());
            }
        });

        // Change animations are turned off below, so the many notifyItemChanged calls during
        // uploads redraw rows in place without a crossfade.
        adapter.setMode(2)
                .setAutoScroll(true)
                .setDisplayHeadersAtStartUp(true)
                .setAnimationOnScrolling(false);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {

            // Always returns the same sentinel that getVerticalOffset returns when it has no
            // value.
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int top = Integer.MIN_VALUE;
                // Offsets are rebuilt from fixed row heights, so they hold only while the rows
                // keep their order and sizes. At 2 px per dp, h_cell = 97, offset = 40 and
                // h_section = 225. For first position 3 with childTop -10, that gives 97*2 + 40 +
                // 10 = 244. Integer.MIN_VALUE comes back when there is no child or the position is
                // 15 or more.
                if (layoutManager.getItemCount() > 0){
                    View child = null;
                    int firstPosition = layoutManager.findFirstVisibleItemPosition();
                    // No visible item leaves child null, so the sentinel is returned.
                    if (firstPosition != RecyclerView.NO_POSITION) {
                        child = layoutManager.findViewByPosition(firstPosition);
                    }
                    if (child != null){
                        int childTop = layoutManager.getDecoratedTop(child);

                        int offset = DisplayUtils.dpToPx(getActivity(), 20);
                        int h_section = DisplayUtils.dpToPx(getActivity(), 112) + 1;
                        int h_cell = DisplayUtils.dpToPx(getActivity(), 48) + 1;
                        // Each branch adds up the fixed heights of the rows above the first
                        // visible one and subtracts how far that row is scrolled past the top.
                        if (firstPosition == 0){
                            top = -childTop;
                        } else if (firstPosition < 4){
                            top = h_cell * (firstPosition - 1) + offset - childTop;
                        } else if (firstPosition == 4){
                            top = h_cell * 2 + h_section + offset - childTop;
                        } else if (firstPosition < 13){
                            top = h_cell * (firstPosition - 8 + 5) + h_section + offset * 2 - childTop;
                        } else if (firstPosition < 15) {
                            top = h_cell * 9 + (firstPosition - 11) * h_section + offset * 2 - childTop;
                        }
                    }
                }
                return top;
            }
        });

        // Runs once after the first layout, when getHeight() has its real value, and then removes
        // itself.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //限制滚动范围为内容总高度
                int offset = DisplayUtils.dpToPx(getActivity(), 20);
                int h_section = DisplayUtils.dpToPx(getActivity(), 112) + 1;
                int h_cell = DisplayUtils.dpToPx(getActivity(), 48) + 1;
                // The total content height must match the row heights used in getVerticalOffset.
                // At 2 px per dp: 450 + 40 + 194 + 100 = 784. With a 700 px view the bottom
                // bound is 84; a taller view gives 0.
                int h_button = h_section * 2 + offset + h_cell * 2 + DisplayUtils.dpToPx(getActivity(), 50);
                int h_view = recyclerView.getHeight();
                ((BounceLinearLayoutManager)recyclerView.getLayoutManager())
                        .setBounds(0, 0, 0, Math.max(0, h_button - h_view));
            }
        });
    }

    /**
     * Marks the attachment with mediaType 1 before sending it; publish counts attachments with
     * that mark and no server id as still uploading and refuses to send until none are left.
     */
    private void uploadAttachment(Attachment attachment){

        attachment.video.mediaType = 1;

        MyApplication me = (MyApplication) getActivity().getApplicationContext();
        // The task is built with the member id and API base URL of the application object.
        UploadTask task = new UploadTask(me, me.member.memberId, me.getApiBaseUrl()){
            protected void handleProgress(Double... values) {
                // Progress and the final result both refresh only the row for the attachment's
                // type: row 3 for images, row 4 for videos.
                if (attachment.type == 1) {//image
                    adapter.notifyItemChanged(3);
                } else if (attachment.type == 2){//video
                    adapter.notifyItemChanged(4);
                }
            }

            protected void handleResult(Attachment result) {
                if (result.type == 1) {//image
                    adapter.notifyItemChanged(3);
                } else if (result.type == 2){//video
                    adapter.notifyItemChanged(4);
                }
            }

            @Override
            protected void onProgressUpdate(Double... values) {
                handleProgress(values);
            }

            @Override
            protected void onPostExecute(Attachment result) {
                handleResult(result);
            }
        };

        // Runs on the thread pool, so several picked files upload in parallel instead of waiting
        // in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachment);
    }

    /**
     * Adds two input rows followed by two upload rows, all under one section header with 20 dp
     * padding and a light background; the offset tables in setupRecyclerView depend on this order.
     */
    private List<FlexibleItem> buildItems(){

        List<FlexibleItem> items = new ArrayList<>();
        int padding = DisplayUtils.dpToPx(getActivity(), 20);
        int bakGroundColor = ContextCompat.getColor(getActivity(), R.color.main_background_light);
        CommonSectionHeaderItem header = new CommonSectionHeaderItem("", "", padding, bakGroundColor);
        for (int i = 0; i < 2; i++){
            BulletinEditInputItem abstractItem = new BulletinEditInputItem(header, this);
            items.add(abstractItem);
        }

        for (int i = 0; i < 2; i++){
            BulletinEditUploadItem abstractItem = new BulletinEditUploadItem(header, this);
            items.add(abstractItem);
        }

        return items;
    }

    /**
     * Refuses to remove an image or video when at most one attachment in both lists has a server
     * id. For example, one image with id 7 plus a video still uploading gives a count of 1, so a
     * toast is shown and nothing is removed.
     */
    @Override
    public void onItemClose(Attachment attachment) {
        //图片或视频至少保留一个
        if (attachment.type == 1 || attachment.type == 2){
            int images_count = 0;
            int videos_count = 0;
            String attachment_ids = "";
            for (Attachment item: images){
                if (item.id > 0){
                    images_count++;
                    if (attachment_ids.length() == 0){
                        attachment_ids = String.format("%d", item.id);
                    } else {
                        attachment_ids = attachment_ids.concat(String.format(",%d", item.id));
                    }
                }
            }
            for (Attachment item: videos) {
                if (item.id > 0){
                    videos_count++;
                    if (attachment_ids.length() == 0){
                        attachment_ids = String.format("%d", item.id);
                    } else {
                        attachment_ids = attachment_ids.concat(String.format(",%d", item.id));
                    }
                }
            }
            if (images_count + videos_count <= 1){
                Toast.makeText(getActivity(),"至少保留一张图片/一个视频！", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        MyApplication me = (MyApplication) getActivity().getApplicationContext();
        // Only attachments with a server id are removed; one still uploading stays in its list.
        if (attachment != null && attachment.id > 0){
            String path;
            // The cached copy lives in a folder chosen by type (images, videos, or audio for any
            // other type), named by the file id.
            if (attachment.type == 1) {
                path = FileUtils.createCacheDir("/Images/", me).concat(
                        String.format("%d", attachment.video.fileId));
            } else if (attachment.type == 2){
                path = FileUtils.createCacheDir("/Videos/", me).concat(
                        String.format("%d", attachment.video.fileId));
            } else {
                path = FileUtils.createCacheDir("/Audios/", me).concat(
                        String.format("%d", attachment.video.fileId));
            }
            File file = new File(path);
            if (file.exists()) {
                FileUtils.deleteFile(file);
                file.delete();
            }

            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenVal = (deviceToken == null)? "" : deviceToken.deviceToken;

            String url = me.getApiBaseUrl().concat("api/Attachment/DelAttachment");
            // The delete response is not read; local state is changed right away without waiting
            // for it.
            HttpTask task = new HttpTask(){
                @Override
                protected void onPostExecute(HttpTask.HttpResponse response) {

                }
            };
            Map<String, String> map = new HashMap<String, String>();
            map.put("attach_id", Integer.toString(attachment.id));
            map.put("member_id", Long.toString(me.member.memberId));
            map.put("device_type", "1");
            map.put("device_token", deviceTokenVal);
            Bundle extras = new Bundle();
            extras.putSerializable("attachment", attachment);

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, map, extras).setUserAgent(
                    DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

            //从本地记录中删除
            JSONArray jsonArray = bulletin.getJSONArray("medias");
            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int id = object.getIntValue("id");
                    if (id == attachment.id) {
                        jsonArray.remove(object);
                        break;
                    }
                }
            }
            // Any type other than 1 is removed from the video list and refreshes row 4.
            if (attachment.type == 1) {//image
                images.remove(attachment);
                adapter.notifyItemChanged(3);
            } else {//video
                videos.remove(attachment);
                adapter.notifyItemChanged(4);
            }
        }
    }

    /**
     * Runs once the activity is created; loadBulletin must finish before setupRecyclerView builds
     * rows over the lists it makes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadBulletin();

        setupRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.bulletin_edit_fragment, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only results with RESULT_OK and a non-empty "select_list" change anything.
            List<MediaFile> files = (ArrayList<MediaFile>)data.getSerializableExtra("select_list");
            if (files != null && files.size() > 0) {
                List<Attachment> list = new ArrayList<>(files.size());
                for (MediaFile file : files) {
                    Attachment item = new Attachment();
                    item.video = new VideoFile(file);
                    // Each new attachment points to this bulletin's id (0 or less for a new one)
                    // with relatedType 3, and takes its type from the picked file's kind.
                    item.relatedId = bulletin.getIntValue("id");
                    item.relatedType = 3;
                    item.type = file.kind;
                    list.add(item);

                    // Uploads start before the list is updated, but progress and result callbacks
                    // are posted to the main thread, so they come after the addAll below.
                    uploadAttachment(item);
                }
                // Request code 1 adds to images and refreshes row 3; code 2 adds to videos and
                // refreshes row 4.
                if (requestCode == 1) {//image
                    images.addAll(list);
                    adapter.notifyItemChanged(3);
                } else if (requestCode == 2){//video
                    videos.addAll(list);
                    adapter.notifyItemChanged(4);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close){
            getActivity().finish();
            // Setting the exit animation right after finish makes the screen slide out to the
            // bottom.
            getActivity().overridePendingTransition(0, R.anim.activity_push_bottom_out);
        } else if (v.getId() == R.id.btn_publish){
            MyApplication me = (MyApplication) getActivity().getApplicationContext();
            // Publishing is checked in order: network, a loading dialog already showing (which
            // blocks a second tap), title, content, then pending uploads; the first failed check
            // returns.
            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                return;
            }

            if (LoadingDialogFragment.isLoadingShowing(getActivity())){//UI处于loading状态
                return;
            }

            String title = bulletin.getString("title");
            if (title == null || title.length() == 0) {
                Toast.makeText(getActivity(), "标题长度过短!", Toast.LENGTH_SHORT).show();
                return;
            }

            String content = bulletin.getString("content");
            // Content shorter than 10 characters is refused, e.g. a 3-character text shows a toast
            // and stops here.
            if (content == null || content.length() < 10) {
                Toast.makeText(getActivity(), "内容长度过短!", Toast.LENGTH_SHORT).show();
                return;
            }

            int images_count = 0;
            int videos_count = 0;
            int uploading_count = 0;
            String attachment_ids = "";
            // Builds a comma-separated list of server ids, images first, e.g. images 12 and 15 and
            // video 30 give "12,15,30", and counts attachments still uploading.
            for (Attachment item: images){
                if (item.id > 0){
                    images_count++;
                    if (attachment_ids.length() == 0){
                        attachment_ids = String.format("%d", item.id);
                    } else {
                        attachment_ids = attachment_ids.concat(String.format(",%d", item.id));
                    }
                } else if (item.video.mediaType == 1){
                    uploading_count++;
                }
            }
            for (Attachment item: videos) {
                if (item.id > 0){
                    videos_count++;
                    if (attachment_ids.length() == 0){
                        attachment_ids = String.format("%d", item.id);
                    } else {
                        attachment_ids = attachment_ids.concat(String.format(",%d", item.id));
                    }
                } else if (item.video.mediaType == 1){
                    uploading_count++;
                }
            }

            if (uploading_count > 0){
                Toast.makeText(getActivity(),"请等待文件上传完毕！", Toast.LENGTH_SHORT).show();
                return;
            }

            //开启Loading提示框
            LoadingDialogFragment.showLoading(getActivity());
            me.hideKeyboard(getActivity());
            int bulletinId = bulletin.getIntValue("id");

            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenVal = (deviceToken == null)? "" : deviceToken.deviceToken;

            HttpTask task = new HttpTask(){
                @Override
                protected void onPostExecute(final HttpTask.HttpResponse response) {
                    // If the fragment has left its activity by the time the response arrives,
                    // nothing is shown.
                    if (getActivity() == null){
                        return;
                    }

                    // An empty or unparsable body leaves error_code at 0 and counts as a failure;
                    // a positive "result" counts as success and closes the screen.
                    int error_code = 0;
                    if (response.body != null && response.body.length() > 0) {
                        try {
                            error_code = JSON.parseObject(response.body).getIntValue("result");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    //关闭Loading提示框
                    LoadingDialogFragment.dismissLoading(getActivity());
                    if (error_code > 0) {
                        Toast.makeText(getActivity(), "发布成功!", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), "发布失败!", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // A record with no id is posted to the publish endpoint along with the attachment id
            // list; an existing one goes to the update endpoint with the member and device fields
            // but without that list.
            if (bulletinId <= 0) {
                String url = me.getApiBaseUrl().concat("api/Bulletin/PublishBulletin");
                JSONObject temp = new JSONObject(bulletin);
                try {
                    temp.put("member_id", Long.toString(me.member.memberId));
                    temp.put("attachments", attachment_ids);
                    temp.put("device_type", "1");
                    temp.put("device_token", deviceTokenVal);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, temp).setPost(true).setUserAgent(
                        DeviceInfo.describeDevice());

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {//edit
                String url = me.getApiBaseUrl().concat("api/Bulletin/UpdateBulletin");
                JSONObject temp = new JSONObject(bulletin);
                try {
                    temp.put("member_id", Long.toString(me.member.memberId));
                    temp.put("device_type", "1");
                    temp.put("device_token", deviceTokenVal);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, temp).setPost(true).setUserAgent(
                        DeviceInfo.describeDevice());

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }

        }
    }
}
