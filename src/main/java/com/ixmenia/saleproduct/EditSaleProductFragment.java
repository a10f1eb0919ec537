/*
 * Lets the user create or edit a shop product, held as one JSON object, through a fixed list of
 * form rows, then validates it and sends it to the server. onActivityCreated first reads the
 * product from the launching intent, together with its category chain and image attachments. It
 * then builds the list. Results from other screens come back through onActivityResult (picked
 * media, which are uploaded at once) and onShown (category or unit choices left in the
 * application's pendingExtras). The keyboard watcher resizes the list while the keyboard is shown,
 * and the publish button posts either a new product or an update, depending on whether the product
 * already has an id.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import com.solbetec.data.KeyboardVisibilityWatcher;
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

public class EditSaleProductFragment extends Fragment implements View.OnClickListener, UploadingFileItem.OnItemCloseListener, KeyboardVisibilityWatcher.KeyboardListener, FragmentVisibilityListener {
    /**
     * Rows are refreshed by position. Position 7 is the one refreshed whenever the image
     * attachments change.
     */
    public FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem> adapter;
    public RecyclerView recyclerView;
    /**
     * The product being edited, filled by loadProduct from the intent and then changed in place by
     * onShown, so publishing sends whatever it holds at that time.
     */
    public JSONObject product = null;
    /**
     * Image attachments shown in the upload row. Entries with id greater than 0 are on the server;
     * the rest count as still uploading when publish is checked.
     */
    public List<Attachment> mediaItems;
    /**
     * Selected category chain ordered from root to leaf; onShown replaces it, takes the last entry
     * as the product's class, and getCategoryNames joins its texts.
     */
    public List<JSONObject> categories;

    /**
     * Starts a background upload for one picked file. Setting mediaType to 1 first is what lets
     * onClick count the attachment as still uploading while it has no id.
     */
    private void uploadMedia( final Attachment s_attachment ) {
        s_attachment.video.mediaType = 1;

        MyApplication app = (MyApplication)getActivity().getApplicationContext();
        UploadTask task = new UploadTask( app, app.member.memberId, app.getApiBaseUrl() ) {
            @Override
            protected void onPostExecute(Attachment uploaded) {
                // Both the finished upload and each progress step refresh only the upload row, and
                // only for attachments of type 1.
                if (uploaded.type == 1 ) {
                    adapter.notifyItemChanged(7);
                }
            }

            @Override
            protected void onProgressUpdate(Double... progress) {
                if ( s_attachment.type == 1 ) {
                    adapter.notifyItemChanged(7);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s_attachment);
    }
    private void loadProduct() {
        // The product arrives as a serializable HashMap extra. Any other type, or no extra, leaves
        // product null.
        Serializable v = getActivity().getIntent().getSerializableExtra("product");
        if (v != null && v instanceof HashMap){
            product = new JSONObject((HashMap)v);
        }

        // Without a product there is nothing to edit, so a toast is shown and the host activity is
        // finished.
        if (product == null ) {
            Toast.makeText(getActivity(),"数据丢失！",Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            TextView t = (TextView)getView().findViewById(R.id.tv_title);
            // An id greater than 0 means an existing product, which selects the edit title over
            // the publish title.
            t.setText(product.getIntValue("id") > 0 ? "编辑店铺商品" : "发布店铺商品");

            RelativeLayout rl_header = (RelativeLayout)getView().findViewById(R.id.rl_header);
            // From KitKat on, the header is made taller by the status bar height, so its contents
            // sit below the status bar.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams layoutParams = rl_header.getLayoutParams();
                layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
                rl_header.setLayoutParams(layoutParams);
            }

            ImageView iv_close = (ImageView)getView().findViewById(R.id.iv_close);
            int iconSize = DisplayUtils.dpToPx(getActivity(),30);
            // The white close icon is cached by key and pixel size. On a miss, the nav_close
            // drawable is tinted white with SRC_IN, set on the view, and stored under the same key
            // and size for later use.
            Bitmap iconBmp = BitmapCache.getBitmap("r2131231060", iconSize, iconSize);
            if (iconBmp != null) {
                iv_close.setImageBitmap(iconBmp);
            } else {
                Drawable drawable = ContextCompat.getDrawable( getActivity(), R.drawable.nav_close);
                iconBmp = DrawableUtils.drawableToBitmap(drawable, Color.WHITE, PorterDuff.Mode.SRC_IN);
                if (iconBmp != null) {
                    iv_close.setImageBitmap(iconBmp);
                    BitmapCache.putBitmap("r2131231060", iconSize, iconSize, iconBmp);
                }
            }
            Button btn_close = (Button)getView().findViewById(R.id.btn_close);
            btn_close.setOnClickListener(this);

            Button btn_publish = (Button)getView().findViewById(R.id.btn_publish);
            btn_publish.setOnClickListener(this);

            // Starts empty with room for three levels; getCategoryNames and the publish check
            // treat an empty list as no category chosen.
            categories = new ArrayList<JSONObject>(3);
            String full_category_ids = product.getString("full_category_ids");
            String full_category_names = product.getString("full_category_names");
            if (full_category_ids != null && full_category_ids.length() > 0 && full_category_names != null && full_category_names.length() > 0) {
                String[] ids = full_category_ids.split(",");
                String[] names = full_category_names.split(",");
                if (ids != null && ids.length > 0 && names != null && names.length > 0 && categories == null) {
                    int parent_id = 0;
                    for (int i = 0; i < ids.length; i++) {
                        // Each entry takes its parent_id from the previous id, so ids "3,17" with
                        // two names give {id 3, parent 0} then {id 17, parent 3}. Names are
                        // matched to ids by index.
                        JSONObject json = new JSONObject();
                        json.put("id", Integer.valueOf(ids[i]));
                        json.put("text",names[i]);
                        json.put("parent_id",parent_id);
                        parent_id = Integer.valueOf(ids[i]);
                        categories.add(json);
                    }
                }
            }

            mediaItems = new ArrayList<Attachment>();
            JSONArray medias = product.getJSONArray("medias");
            if (medias != null && medias.size() > 0) {
                for(int i = 0; i < medias.size(); i++) {
                    JSONObject media = medias.getJSONObject(i);
                    int media_type = media.getIntValue("type");
                    // Every media entry is parsed, but only those of type 1 are kept for the
                    // upload row.
                    Attachment attachment = Attachment.fromJson( media, getActivity());
                    if (media_type == 1){
                        mediaItems.add(attachment);
                    }
                }
            }
        }
    }

    private void setupRecyclerView() {
            recyclerView =
                    (RecyclerView) getView().findViewById(R.id.recycler_view);

            // buildItems fixes the row order, and positions used elsewhere (6 and 7) depend on it.
            adapter = new FlexibleAdapter<com.solbetec.flexibleadapter.items.FlexibleItem>(buildItems());

            recyclerView.setAdapter(adapter);

            recyclerView.setHasFixedSize(true);

            int cornerSize = DisplayUtils.dpToPx(getActivity(), 50);

            com.solbetec.flexibleadapter.decoration.DividerBuilder divider_builder = new com.solbetec.flexibleadapter.decoration.DividerBuilder(getActivity())
                    .addItemViewType(R.layout.common_item_value_right, 0, 1, 0, 0 )
                    .addItemViewType(R.layout.common_item_editor, 0, 1, 0,0)
                    .addItemViewType(R.layout.common_item_editor_with_action, 0, 1, 0,0)
                    .addItemViewType(R.layout.common_item_editor_upload_file, 0, 1, 0,cornerSize)
                    .withEdge(true)
                    .showFirst(false)
                    .withDivider(R.drawable.v4_recyclerview_spliter).withDrawOver(true);
            recyclerView.addItemDecoration(divider_builder);

            adapter.setMode(2)
                    .setAutoScroll(true)
                    .setDisplayHeadersAtStartUp(true)
                    .setAnimationOnScrolling(false);

            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
            // Offsets for the bouncing scroll; Integer.MIN_VALUE means no offset is given.
            layoutManager.setBounceListener(new com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider() {

                @Override
                public int getHorizontalOffset() {
                    return Integer.MIN_VALUE;
                }

                // For the first eight positions, the offset is how far the list has scrolled from
                // its top: a 20 dp top margin plus one 48 dp row and one pixel for each row above
                // the first visible one, minus that row's decorated top. At 2x density, position 3
                // with a top of -10 gives 2*97 + 40 + 10 = 244. Position 0 uses just its own top,
                // and later positions return MIN_VALUE.
                @Override
                public int getVerticalOffset() {
                    int offset = Integer.MIN_VALUE;
                    if (layoutManager.getItemCount() > 0) {
                        View v = null;
                        int position = layoutManager.findFirstVisibleItemPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            v = layoutManager.findViewByPosition(position);
                        }
                        if (v != null) {
                            int childTop = layoutManager.getDecoratedTop(v);
                            final int topMargin = DisplayUtils.dpToPx( getActivity(), 20);
                            int childHeight = DisplayUtils.dpToPx( getActivity(), 48) + 1;
                            if (position == 0){
                                offset = -1 * childTop;
                            } else if (position < 8) {
                                offset = (position - 1) * childHeight + topMargin - childTop;
                            }
                        }
                    }
                    return offset;
                }
            });

            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            // The list is as tall as the screen less 64 dp. Both keyboard handlers use the same
            // formula, so the height is restored exactly after the keyboard closes.
            int usefulHeight = dm.heightPixels - DisplayUtils.dpToPx( getActivity(), 64);
            recyclerView.getLayoutParams().height = usefulHeight;
            updateBounceOffset();
    }

    /**
     * Sets how far the list may bounce past its bottom. The content height is estimated as the 20
     * dp header, a 112 dp row, six 48 dp rows with one pixel each, and 50 dp. Only the part above
     * the list height is allowed. At 2x density the estimate is 40 + 224 + 582 + 100 = 946 px: a
     * 1792 px list gives 0, and an 892 px list gives 54.
     */
    private void updateBounceOffset() {
        int usefulHeight = recyclerView.getLayoutParams().height;
        int estimatedHeight = (DisplayUtils.dpToPx( getActivity(), 20)) + (DisplayUtils.dpToPx( getActivity(), 112)) + (6 * ( DisplayUtils.dpToPx( getActivity(), 48) + 1)) + (DisplayUtils.dpToPx( getActivity(), 50));
        int bottom = Math.max(0, estimatedHeight - usefulHeight);
        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).setBounds(0, 0, 0, bottom );
    }
    private List<com.solbetec.flexibleadapter.items.FlexibleItem> buildItems() {
        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = new ArrayList<>();
        // One shared 20 dp section header, in the light background colour, is given to every row,
        // so all rows fall under a single section.
        CommonSectionHeaderItem header = new CommonSectionHeaderItem("","", DisplayUtils.dpToPx(getActivity(), 20), ContextCompat.getColor(getActivity(), R.color.main_background_light ));

        items.add(new EditSaleProductSelectItem(header,this));
        for(int i = 0; i < 3; i++ ) {
            items.add(new EditSaleProductInputItem(header, this));
        }
        items.add(new EditSaleProductInputWithActionItem(header, this));
        items.add(new EditSaleProductInputItem(header, this));
        items.add(new EditSaleProductUploadItem(header, this));

        return items;
    }

    @Override
    public void onPreShow() {

    }

    @Override
    public void onShown() {
        if (getActivity() != null) {
            MyApplication app = (MyApplication) getActivity().getApplicationContext();
            // Results from pickers are left in pendingExtras under this class's name. They are
            // read here when the fragment becomes visible, then removed so each result is applied
            // only once.
            Bundle result = app.pendingExtras.getBundle(EditSaleProductFragment.class.getName());
            if (result != null) {
                NamedId selected_item = (NamedId) result.getSerializable("selected_sys_data");
                List<JSONObject> cates = (List<JSONObject>) result.getSerializable("selectcategory");
                // "tag" tells which row the result belongs to. Tags other than 1 and 5 change no
                // data, but their value is still passed to adapter.notifyItemChanged.
                int process_flag = result.getInt("tag");
                switch (process_flag) {
                    case 1:
                        // The last category in the returned chain is the leaf, and it becomes the
                        // product's class_id and class_name.
                        if (cates != null && cates.size() > 0) {
                            categories = cates;
                            JSONObject last_category = cates.get(cates.size() - 1);
                            product.put("class_id", Integer.valueOf( last_category.getIntValue("id") ));
                            product.put("class_name", last_category.getString("text"));
                        }
                        break;
                    case 5:
                        if (selected_item != null) {
                            // The picked unit's id is narrowed to int before it is stored as the
                            // product's unit.
                            product.put("unit", Integer.valueOf((int)selected_item.id));
                            product.put("unit_name", selected_item.name);
                        }
                        break;
                }
                adapter.notifyItemChanged(process_flag);
                app.pendingExtras.remove(EditSaleProductFragment.class.getName());
            }
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeightInPx) {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // While the keyboard is up, the list is the screen-based height set in setupRecyclerView
        // minus the keyboard height. The bounce bottom is then recomputed, because a shorter list
        // needs more overscroll to reach the last rows.
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // The list shrinks by the keyboard height, so its rows stay above the keyboard. For
        // example, a 1920 px screen at 2x density with a 900 px keyboard gives 1920 - 128 - 900 =
        // 892 px.
        params.height = dm.heightPixels - DisplayUtils.dpToPx( getActivity(), 64) - keyboardHeightInPx;
        recyclerView.setLayoutParams(params);
        updateBounceOffset();

        // The item at position 6 is cast to an input row; when it has focus, the list scrolls 200
        // px further down.
        EditSaleProductInputItem vi = (EditSaleProductInputItem)adapter.getItem(6);
        if (vi.isFocused()) {
            recyclerView.smoothScrollBy(0, 200);
        }
    }

    @Override
    public void onPreHide() {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public void onKeyboardHidden() {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // This restores the screen-based height set in setupRecyclerView.
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        params.height = dm.heightPixels - DisplayUtils.dpToPx( getActivity(), 64);
        recyclerView.setLayoutParams(params);
        updateBounceOffset();
    }

    /**
     * Joins the category texts with single spaces and trims the trailing one, so "Food" and
     * "Fruit" give "Food Fruit". An empty or null chain gives an empty string.
     */
    public String getCategoryNames() {
        String names = "";
        if (categories != null && categories.size() > 0) {
            for (JSONObject cate : categories) {
                names += String.format("%s ", cate.getString("text"));
            }
        }
        return names.trim();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // loadProduct runs first because it sets product, categories and mediaItems, which the
        // list built by setupRecyclerView reads.
        super.onActivityCreated(savedInstanceState);

        /** Load the product data **/
        loadProduct();

        /** Setup The RecyclerView **/
        setupRecyclerView();
    }



    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK )
        {
            // Every successful result is read as a list of picked media files under "select_list".
            // Each file becomes an Attachment tied to this product (relatedType 6) and starts
            // uploading at once.
            List<MediaFile> medias = (ArrayList<MediaFile>) data.getSerializableExtra("select_list");
            if (medias != null && medias.size() > 0 )
            {
                List<Attachment> attachments = new ArrayList<Attachment>(medias.size());
                for (MediaFile m : medias) {
                    Attachment a = new Attachment();
                    a.video = new VideoFile(m);
                    a.relatedId = product.getIntValue("id");
                    a.relatedType = 6;
                    a.type = m.kind;

                    attachments.add(a);
                    uploadMedia(a);
                }

                // Only request code 1 adds the new attachments to the upload row, although all of
                // them have already started uploading above.
                if ( requestCode == 1 ) {
                    mediaItems.addAll(attachments);
                    adapter.notifyItemChanged(7);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            getActivity().finish();
            // Finishing with a push-bottom-out exit animation and no enter animation closes the
            // screen downwards.
            getActivity().overridePendingTransition(0, R.anim.activity_push_bottom_out);
        } else if (v.getId() == R.id.btn_publish) {
            MyApplication app = (MyApplication)getActivity().getApplicationContext();

            // Publishing silently does nothing when the network is down or a loading dialog is
            // already showing, which blocks a second submit while one is in flight.
            if (NetworkUtil.isNetworkAvailable(getActivity()) ) {
                if (LoadingDialogFragment.isLoadingShowing(getActivity())) {
                    return;
                }
            } else {
                return;
            }

            // Checks run in a fixed order and stop at the first failure with a toast: name, spec
            // and origin need at least 2 characters, price must be above 0, a category must be
            // chosen, and the detail needs at least 10 characters.
            String name = product.getString("name");
            if (name == null || name.length() < 2) {
                Toast.makeText(getActivity(), "商品名称过短!", Toast.LENGTH_SHORT).show();
                return;
            }
            String spec = product.getString("spec");
            if (spec == null || spec.length() < 2) {
                Toast.makeText(getActivity(), "商品规格过短!", Toast.LENGTH_SHORT).show();
                return;
            }

            String madeplace = product.getString("madeplace");
            if (madeplace == null || madeplace.length() < 2) {
                Toast.makeText(getActivity(), "商品产地过短!", Toast.LENGTH_SHORT).show();
                return;
            }
            float price = product.getFloat("price");
            if (price <= 0 ) {
                Toast.makeText(getActivity(), "请输入价格！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (categories == null || categories.size() <= 0) {
                Toast.makeText(getActivity(), "请请选择商品类别！", Toast.LENGTH_SHORT).show();
                return;
            }

            String detail = product.getString("detail");
            if (detail == null || detail.length() < 10) {
                Toast.makeText(getActivity(), "商品描述过短！", Toast.LENGTH_SHORT).show();
                return;
            }


            // Uploaded attachments, those with id greater than 0, are counted and joined into a
            // comma list, so ids 12 and 40 give "12,40". Those without an id that were marked by
            // uploadMedia count as in progress.
            int attachmentCount = 0;
            String attachmentIds = "";
            int iProcessing = 0;
            for (Attachment attachment : mediaItems) {
                if (attachment.id > 0) {
                    attachmentCount++;
                    if (attachmentIds.length() == 0) {
                        attachmentIds = String.format("%d", attachment.id);
                    } else {
                        attachmentIds = attachmentIds + String.format(",%d", attachment.id);
                    }
                } else {
                    if (attachment.video.mediaType == 1)
                        iProcessing++;
                }
            }

            if (attachmentCount <= 0) {
                Toast.makeText(getActivity(), "至少上传一张商品图片！", Toast.LENGTH_SHORT).show();
                return;
            }

            if ( iProcessing > 0 ) {
                Toast.makeText(getActivity(), "请等待文件上传完毕！", Toast.LENGTH_SHORT).show();
                return;
            }

            // The loading dialog is dismissed only in the response callback, so it also acts as
            // the guard checked at the top of this branch.
            LoadingDialogFragment.showLoading(getActivity());
            app.hideKeyboard(getActivity());

            int iProductId = product.getIntValue("id");

            DeviceToken token = DeviceToken.load();
            // A missing device token is sent as an empty string.
            String sToken = token == null ? "" : token.deviceToken;

            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse r) {
                    // The response is ignored when the fragment is no longer attached. An empty
                    // body counts as failure, and a "result" greater than 0 counts as success,
                    // which closes the screen.
                    if (getActivity() != null) {
                        int result = 0;
                        if (r.body != null && r.body.length() > 0) {
                            JSONObject json_result = JSON.parseObject(r.body);
                            result = json_result.getIntValue("result");
                        }
                        LoadingDialogFragment.dismissLoading(getActivity());
                        if (result > 0) {
                            Toast.makeText(getActivity(), "发布成功!", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), "发布失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            // An id of 0 or less publishes a new product and sends the uploaded attachment ids
            // with it. An existing product is updated from the same product copy, without the
            // attachments field.
            if (iProductId <= 0 ) {
                String apiUrl = app.getApiBaseUrl() + "api/SaleProduct/PublishProduct";
                // The request body is a copy of product with member and device fields added, so
                // those fields are not kept in product itself.
                JSONObject data = new JSONObject(product);
                try {
                    data.put("member_id", Long.toString(app.member.memberId));
                    data.put("attachments", attachmentIds);
                    data.put("device_type", "1");
                    data.put("device_token", sToken);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(apiUrl, data).setPost(true).setUserAgent(DeviceInfo.describeDevice());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                String apiUrl = app.getApiBaseUrl() + "api/SaleProduct/UpdateProduct";
                JSONObject data = new JSONObject(product);
                try {
                    data.put("member_id", Long.toString(app.member.memberId));
                    data.put("device_type", "1");
                    data.put("device_token", sToken);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(apiUrl, data).setPost(true).setUserAgent(DeviceInfo.describeDevice());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }


        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.saleproduct_edit_fragment, container, false);
        // The watcher is installed on the inflated root, and this fragment listens for keyboard
        // changes until onDestroyView removes it.
        KeyboardVisibilityWatcher watcher = KeyboardVisibilityWatcher.install(v);
        watcher.addListener( this );
        return v;
    }

    /**
     * Removes one attachment when its row's close button is pressed. Images and videos cannot be
     * removed while one or fewer uploaded attachments remain.
     */
    @Override
    public void onItemClose(Attachment attachment) {
        if (attachment.type == 1 || attachment.type == 2) {
            String sAttachmentIds = "";
            int iCount = 0;
            for (Attachment info : mediaItems) {
                if (info.id > 0) {
                    iCount++;
                    if (sAttachmentIds.length() == 0) {
                        sAttachmentIds = String.format("%d", info.id);
                    } else {
                        sAttachmentIds = sAttachmentIds + String.format(",%d", info.id);
                    }
                }
            }

            if (iCount <= 1) {
                Toast.makeText(getActivity(),"至少保留一张图片！",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        // Only uploaded attachments are acted on. The local cached copy, named by fileId under the
        // Images, Videos or Audios cache directory according to type, is deleted first.
        if (attachment != null && attachment.id > 0) {
            String sCacheName = null;
            if (attachment.type == 1) {
                sCacheName = FileUtils.createCacheDir("/Images/", app) + String.format("%d", attachment.video.fileId);
            } else if ( attachment.type == 2 ) {
                sCacheName = FileUtils.createCacheDir("/Videos/", app) + String.format("%d", attachment.video.fileId);
            } else {
                sCacheName = FileUtils.createCacheDir("/Audios/", app) + String.format("%d", attachment.video.fileId);
            }
            final File cache = new File(sCacheName);
            if (cache.exists()) {
                FileUtils.deleteFile(cache);
                cache.delete();
            }

            DeviceToken token = DeviceToken.load();
            String sToken = token == null ? "" : token.deviceToken;
            String apiUrl = app.getApiBaseUrl() + "api/Attachment/DelAttachment";
            // The delete request sends the attachment id with member and device fields, and its
            // response is ignored, so local state is updated without waiting for the server.
            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse r) {
                }
            };

            HttpTask.HttpRequest request;
            HashMap<String, String> data = new HashMap<>();
            data.put("attach_id", Integer.toString( attachment.id));
            data.put("member_id", Long.toString(app.member.memberId));
            data.put("device_type", "1");
            data.put("device_token", sToken);
            Bundle extras = new Bundle();
            extras.putSerializable("attachment", attachment);
            request = new HttpTask.HttpRequest(apiUrl, data,extras).setUserAgent(DeviceInfo.describeDevice());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

            // The matching entry is also removed from the product's medias array by id, so it
            // stays in step with mediaItems.
            JSONArray medias = product.getJSONArray("medias");
            if (medias != null && medias.size() > 0 ) {
                for (int i = 0; i < medias.size(); i++) {
                    JSONObject media = medias.getJSONObject(i);
                    if (media.getIntValue("id") == attachment.id) {
                        medias.remove(media);
                        break;
                    }
                }
            }
            // Only images are held in mediaItems, so only they need removing from the upload row
            // and a refresh.
            if (attachment.type == 1) {
                mediaItems.remove(attachment);
                adapter.notifyItemChanged(7);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the listener added in onCreateView, so the watcher no longer calls into a
        // fragment whose view is gone.
        KeyboardVisibilityWatcher watcher = KeyboardVisibilityWatcher.getInstance();
        if (watcher != null) {
            watcher.removeListener(this);
        }
    }
}
