/*
 * Shows one product, held as a JSON object, as a row in a FlexibleAdapter list. The row has a
 * portrait, a member name, a relative creation time, product text, a price and up to three media
 * thumbnails in a nested three-column grid. createViewHolder builds a ViewHolder that sizes the
 * row from the screen width and sets up the thumbnail grid, and bindViewHolder then fills it
 * through bindProduct. The portrait is taken from a memory cache, then from a cached file flagged
 * in shared preferences, and is otherwise downloaded. The arrow opens an action sheet that can
 * show the product's detail page or delete the product on the server and remove the row.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.UploadedFileItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialog;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;
import com.solbetec.util.JsonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyProductItem extends FlexibleItem {
    /**
     * Keeps the given object itself, and bindProduct and the click handlers read it each time, so
     * changes made to it appear on the next bind.
     */
    public MyProductItem(JSONObject product) {
        super();
        this.product = product;
    }

    /**
     * Keys read here: id, name, spec, madeplace, price, unit_name, create_date, create_by and
     * medias.
     */
    public JSONObject product;

    /********************** 绑定界面元素 ********************/
    static public class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.iv_portrait) public RoundedImageView ivPortrait;
        @BindView(R.id.tv_member) public TextView tvMember;
        @BindView(R.id.tv_time) public TextView tvTime;
        @BindView(R.id.fl_arrow) public FrameLayout flArrow;

        @BindView(R.id.tv_product) public TextView tvProduct;
        @BindView(R.id.tv_price) public TextView tvPrice;

        @BindView(R.id.media_recycler_view) public RecyclerView recyclerView;

        public FlexibleAdapter<FlexibleItem> mediaAdapter;

        /**
         * Built once per row view, which the list then reuses. The item passed in only starts the
         * thumbnail grid, and bindProduct replaces the grid's content on every bind.
         */
        public ViewHolder(final MyProductItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            this.flArrow.setOnClickListener(this);

            // The thumbnail side is a third of the screen width less 64dp. For example, 1080px at
            // density 3 gives (1080 - 192) / 3 = 296px, so the grid is 296px tall and the row is
            // 296 + 360 = 656px.
            int width = (this.itemView.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(this.itemView.getContext(), 64.0F)) / 3;
            this.recyclerView.getLayoutParams().height = width;
            this.itemView.getLayoutParams().height = width + DisplayUtils.dpToPx(this.itemView.getContext(), 120.0F);

            setupMediaRecycler(item);
        }

        private void showDetailFragment(Activity activity, MyProductItem item) {
            // Requires the activity to host a NavigationFragment with id navigation_fragment, and
            // the page is pushed onto that fragment's current manager.
            NavigationFragment nf = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = nf.getCurrentManager();

            int productId = item.product.getIntValue("id");
            // The tag is the class name followed by the product id, for example the class name
            // plus "42" for id 42. A detail page already present for that product is reused and
            // keeps its earlier arguments.
            String tag = ProductDetailFragment2.class.getName() + productId;
            ProductDetailFragment2 fragment = (ProductDetailFragment2) manager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new ProductDetailFragment2();
                Bundle b = new Bundle();
                b.putSerializable("product", item.product);
                fragment.setArguments(b);
            }
            nf.pushFragment(fragment, tag);
        }

        private void setupMediaRecycler(final MyProductItem item) {
            // Adapter for the product's media thumbnails
            this.mediaAdapter = new FlexibleAdapter<>(null);

            // Set the Adapter to the RecyclerView
            this.recyclerView.setAdapter(this.mediaAdapter);
            this.recyclerView.setHasFixedSize(true); //Size of RV will not change
            ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            final GridLayoutManager layoutManager = new GridLayoutManager(this.itemView.getContext(), 3);
            // Each thumbnail item is asked for its own span out of 3 columns, so a single item may
            // cover more than one column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    FlexibleItem item = ViewHolder.this.mediaAdapter.getItem(position);
                    return item.getSpanSize(3, position);
                }
            });
            this.recyclerView.setLayoutManager(layoutManager);

            // Left and right offsets of 8dp, applied to items of the section header layout type.
            int dividerOffset = DisplayUtils.dpToPx(this.itemView.getContext(), 8.0F);
            DividerBuilder divider = new DividerBuilder(this.itemView.getContext())
                    .addItemViewType(R.layout.common_item_section_header, dividerOffset, 0, dividerOffset, 0)
                    .withEdge(false);
            this.recyclerView.addItemDecoration(divider);
        }

        @Override
        public void onClick(View v) {
            // The position is captured when the arrow is tapped. The delete confirmation later
            // looks up the item's current position and removes that.
            final int position = getAdapterPosition();
            // The adapter reports NO_POSITION while a data change has not yet been laid out, and a
            // tap at that moment is ignored.
            if (position == RecyclerView.NO_POSITION)
                return;
            final MyProductItem item = (MyProductItem) adapter.getItem(position);
            Activity activity = (Activity) v.getContext();
            // The sheet and dialog callbacks run later and keep only this weak reference, so each
            // one checks that the activity still exists before using it.
            final WeakReference<Activity> activityRef = new WeakReference<>(activity);
            if (v == this.flArrow) {
                ArrayList<ActionSheetDialog.ActionSheetItem> others = new ArrayList<>();
                // The first sheet entry opens the detail page.
                others.add(new ActionSheetDialog.ActionSheetItem("查看", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityRef == null || activityRef.get() == null)
                            return;
                        showDetailFragment(activityRef.get(), item);
                    }
                }));

                // The destructive entry does not delete anything by itself. It opens a
                // confirmation dialog, and only that dialog's positive button sends the delete
                // request.
                ActionSheetDialog.ActionSheetItem destruct = new ActionSheetDialog.ActionSheetItem("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activityRef == null || activityRef.get() == null)
                            return;

                        AlertDialogFragment dialogFragment = new AlertDialogFragment();
                        Bundle b = new Bundle();
                        b.putSerializable("message", "确定要删除吗？");
                        b.putSerializable("negative_title", "取消");
                        b.putSerializable("positive_title", "确定");
                        dialogFragment.setArguments(b);
                        dialogFragment.setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A negative button press or any other button ends the flow here.
                                if (activityRef == null || activityRef.get() == null || i != DialogInterface.BUTTON_POSITIVE)
                                    return;

                                // 拼装
                                DeviceToken deviceToken = DeviceToken.load();
                                // If no device token is stored, an empty token is sent.
                                String token = (deviceToken == null) ? "" : deviceToken.deviceToken;
                                int id = item.product.getIntValue("id");
                                MyApplication app = (MyApplication) activityRef.get().getApplicationContext();
                                String url = app.getApiBaseUrl() + "api/SaleProduct/DelProduct";
                                HashMap<String, String> params = new HashMap<>();
                                try {
                                    // member_id comes from the application's member rather than
                                    // from the product's create_by; bindProduct shows the arrow
                                    // only when the two are equal.
                                    params.put("member_id", Long.toString(app.member.memberId));
                                    params.put("id", Integer.toString(id));
                                    params.put("device_type", "1");
                                    params.put("device_token", token);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The row is removed once the server answers that the product is
                                // deleted.
                                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
                                new HttpTask() {
                                    protected void onResponse(HttpTask.HttpResponse result) {
                                        JSONObject reply = JsonUtils.parseJson(result.body);
                                        // A missing or unparsable body, or a result of zero or
                                        // less, leaves the row in place.
                                        if (reply == null || JsonUtils.getInt(reply, "result") <= 0)
                                            return;
                                        // 通知列表删除该项
                                        int p = adapter.getGlobalPositionOf(item);
                                        // The item is looked up again by identity because rows may
                                        // have moved since the tap. A negative position means the
                                        // item is no longer in the list, and nothing is removed.
                                        if (p >= 0)
                                            adapter.removeItem(p);
                                    }

                                    @Override
                                    protected void onPostExecute(HttpTask.HttpResponse result) {
                                        // AsyncTask runs onPostExecute on the main thread, so the
                                        // adapter is changed there.
                                        onResponse(result);
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{request});
                            }
                        });
                        dialogFragment.show(activityRef.get().getFragmentManager(), AlertDialogFragment.class.getName());
                    }
                });

                ActionSheetDialogFragment dialogFragment = new ActionSheetDialogFragment();
                Bundle b = new Bundle();
                b.putSerializable("others", others);
                b.putSerializable("destruct", destruct);
                dialogFragment.setArguments(b);
                // The activity captured at tap time is used directly, because the sheet is shown
                // at once.
                dialogFragment.show(activity.getFragmentManager(), ActionSheetDialogFragment.class.getName());
            } else {
                // Any other view routed to this listener opens the detail page directly.
                showDetailFragment(activity, item);
            }
        }
    }
    /********************** 结束 ********************/

    private List<FlexibleItem> buildMediaItems(Context context) {
        // At most the first three entries of medias are used. A null or empty array gives an empty
        // list, and that empty list clears the grid in bindProduct.
        JSONArray medias = this.product.getJSONArray("medias");
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();
        if (medias != null && medias.size() > 0) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // This is the same size rule as in the ViewHolder, so each thumbnail is square and
            // matches the grid height.
            int itemWidth = (screenWidth - DisplayUtils.dpToPx(context, 64.0F)) / 3;
            for (int i = 0; i < 3 && i < medias.size(); i++) {
                items.add(new UploadedFileItem(medias.getJSONObject(i), itemWidth, itemWidth));
            }
        }
        return items;
    }

    /**
     * Fills the row from product on every bind, and each bind repeats all steps, including the
     * portrait lookup.
     */
    public void bindProduct(FlexibleAdapter adapter, final ViewHolder vh, int position, List payloads) {
        final MyApplication app = (MyApplication) vh.itemView.getContext().getApplicationContext();
        String name = this.product.getString("name");
        String spec = this.product.getString("spec");
        String madeplace = this.product.getString("madeplace");
        vh.tvProduct.setText(String.format("%s %s %s", name, spec, madeplace));
        // The price is read as an int. For example, price 25 and unit_name "kg" give "¥25元/kg".
        vh.tvPrice.setText(String.format("¥%d元/%s", this.product.getIntValue("price"), this.product.getString("unit_name")));
        // The name and the portrait come from the application's member, not from the product.
        vh.tvMember.setText(app.member.name);
        // create_date must match yyyy-MM-dd HH:mm:ss. If parsing fails, the time text keeps
        // whatever it already showed.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date createDate = fmt.parse(this.product.getString("create_date"));
            vh.tvTime.setText(DisplayUtils.formatRelativeTime(createDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (app.member.portraitFileId > 0) {
            final int dp = DisplayUtils.dpToPx(app, 40.0F);
            // The preference key and the file name combine the file id and the pixel size. For
            // example, id 17 at 120px gives the key 17_120_120 and the file 120_120 inside the
            // folder ending in 17.
            final String KEY_DOWNLOADED = String.format("%d_%d_%d", app.member.portraitFileId, dp, dp);
            // The first lookup goes to the in-memory cache, keyed by file id and size.
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(app.member.portraitFileId), dp, dp);
            if (bitmap != null) {
                vh.ivPortrait.setImageBitmap(bitmap);
            } else {
                SharedPreferences pref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                String dirPath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", app.member.portraitFileId);
                File folder = new File(dirPath);
                if (!folder.exists())
                    folder.mkdirs();

                final String filePath = String.format("%s/%d_%d", dirPath, dp, dp);
                // The file is decoded only when the flag records that an earlier download finished
                // and decoded.
                if (pref.getBoolean(KEY_DOWNLOADED, false))
                    bitmap = BitmapUtils.decodeFile(filePath);
                if (bitmap != null) {
                    vh.ivPortrait.setImageBitmap(bitmap);
                    BitmapCache.putBitmap(String.valueOf(app.member.portraitFileId), dp, dp, bitmap);
                }

                if (bitmap == null) {
                    // 下载图片
                    pref.edit().putBoolean(KEY_DOWNLOADED, false).commit();
                    DeviceToken deviceToken = DeviceToken.load();
                    String token = (deviceToken == null) ? "" : deviceToken.deviceToken;
                    BaseMedia media = new BaseMedia();
                    // subtitle holds the request URL and title holds the destination path.
                    // onDownloaded decodes the file at media.title.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), app.member.portraitFileId, dp, dp, token);
                    media.title = filePath;
                    // The weak references let the item and the holder be released while the
                    // download runs. If either has been cleared, the result is dropped.
                    final WeakReference<MyProductItem> item = new WeakReference<MyProductItem>(this);
                    final WeakReference<ViewHolder> holder = new WeakReference<ViewHolder>(vh);
                    new FileDownloadTask() {
                        protected void onDownloaded(BaseMedia media) {
                            if (media == null || item.get() == null || holder.get() == null)
                                return;

                            // 2: download finished
                            if (media.type == 2) {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if (bitmap != null) {
                                    SharedPreferences pref = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                    pref.edit().putBoolean(KEY_DOWNLOADED, true).commit();
                                    holder.get().ivPortrait.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(app.member.portraitFileId), dp, dp, bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia result) {
                            // AsyncTask runs onPostExecute on the main thread, so the image view
                            // is updated there.
                            onDownloaded(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
                }
            }
        } else {
            // A member without a positive portrait file id gets the default drawable on a white
            // background.
            Bitmap bitmap = BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0);
            vh.ivPortrait.setImageBitmap(bitmap);
            vh.ivPortrait.setBackgroundColor(0xFFFFFFFF);
        }

        // Replaces the grid's thumbnails with this product's media, so thumbnails from a
        // previously bound product do not remain.
        vh.mediaAdapter.updateDataSet(buildMediaItems(vh.itemView.getContext()));

        int createBy = this.product.getIntValue("create_by");
        // The arrow is visible only when create_by is positive and equals the application member's
        // id. For example, create_by 0 always hides it.
        if (createBy > 0 && createBy == app.member.memberId)
            vh.flArrow.setVisibility(View.VISIBLE);
        else
            vh.flArrow.setVisibility(View.GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_my_product;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        // With 3 spans this row takes 1, and with 6 spans it takes 2.
        return spanCount / 3;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindProduct(adapter, (ViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

}
