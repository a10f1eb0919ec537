/*
 * Shows a form where the signed-in member rates one sale product and publishes the rating.
 * onCreate builds a list of two rating rows first, then reads the product from the intent, so the
 * adapter already exists when the server callbacks refresh rows 0 and 1. The public `product` and
 * `rate` objects are the shared state: `rate` starts with the product and member ids, is replaced
 * by the member's earlier rating if the server returns one, and is checked and posted when Publish
 * is tapped. A bounce layout manager sets the list's scroll offsets and bounds after its first
 * layout.
 */
package com.ixmenia.saleproduct.rate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the close and publish buttons itself, through onClick.
 */
public class PublishSaleProductRateActivity extends Activity implements View.OnClickListener
{
    public RecyclerView recyclerView;
    /**
     * Holds exactly the two rows from createItems; the callbacks refresh them by position 0 and 1.
     */
    public FlexibleAdapter<FlexibleItem> adapter;

    /**
     * Comes from the "product" intent extra; loadProductDetail may replace it with the server's
     * detail object.
     */
    public JSONObject product = null;
    /**
     * Form state for the rating; publish reads its three level fields and "content" and sends its
     * entries as the POST body.
     */
    public JSONObject rate = null;

    private void initProduct()
    {
        // The extra is accepted either as a HashMap, wrapped into a JSONObject, or as a
        // JSONObject; any other type leaves product null.
        Serializable v = getIntent().getSerializableExtra("product");
        if (v != null) {
            if (v instanceof HashMap) {
                HashMap h = (HashMap)v;
                product = new JSONObject(h);
            } else  if (v instanceof JSONObject) {
                product = (JSONObject)v;
            }
        }

        // With no product the screen shows a toast and closes without wiring buttons or loading
        // anything; the list set up in onCreate still exists.
        if (product == null) {
            Toast.makeText(this, "数据丢失！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            RelativeLayout rlHeader = findViewById(R.id.rl_header);
            // On API 19 and up the header is made taller by the status bar height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams lp = rlHeader.getLayoutParams();
                lp.height += DisplayUtils.getStatusBarHeight(this);
                rlHeader.setLayoutParams(lp);
            }

            ImageView ivClose = findViewById(R.id.iv_close);
            // The close icon is a 30dp square cached under a fixed key and that size; on a miss
            // the nav_close drawable is tinted white (SRC_IN) and stored, so later opens reuse the
            // bitmap.
            int size = DisplayUtils.dpToPx(this, 30);
            String resKey = "r2131231060";
            Bitmap bitmap = BitmapCache.getBitmap(resKey, size, size);
            if (bitmap != null) {
                ivClose.setImageBitmap(bitmap);
            } else {
                bitmap = DrawableUtils.drawableToBitmap(ContextCompat.getDrawable(this, R.drawable.nav_close), Color.WHITE, PorterDuff.Mode.SRC_IN);
                if (bitmap != null) {
                    ivClose.setImageBitmap(bitmap);
                    BitmapCache.putBitmap(resKey, size, size, bitmap);
                }
            }

            Button button = findViewById(R.id.btn_close);
            button.setOnClickListener(this);

            button = findViewById(R.id.btn_publish);
            button.setOnClickListener(this);

            MyApplication myApplication = (MyApplication) getApplicationContext();
            // Seeding the ids means publish still sends product_id and member_id when the member
            // has no earlier rating.
            rate = new JSONObject();
            rate.put("product_id", product.getIntValue("id"));
            rate.put("member_id", myApplication.member.memberId);

            loadMyRate();

            // The detail is fetched only when the product has no "medias" array or an empty one;
            // for example a product passed with "medias": [] triggers GetDetail.
            JSONArray medias = product.getJSONArray("medias");
            if (medias == null || medias.size() <= 0)
                loadProductDetail();
        }
    }

    private void initRecyclerView()
    {
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<>(createItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // With change animations off, notifyItemChanged rebinds a row in place instead of
        // cross-fading it.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
                @Override
                public int getHorizontalOffset()
                {
                    // No horizontal offset is computed; Integer.MIN_VALUE is the same value
                    // getVerticalOffset returns when it has none.
                    return Integer.MIN_VALUE;
                }

                @Override
                public int getVerticalOffset() {
                    int offset = Integer.MIN_VALUE;
                    if (layoutManager.getItemCount() > 0) {
                        int position = layoutManager.findFirstVisibleItemPosition();
                        View view = null;
                        if (position != RecyclerView.NO_POSITION) {
                            view = layoutManager.findViewByPosition(position);
                        }
                        if (view != null) {
                            int top = layoutManager.getDecoratedTop(view);
                            int max = DisplayUtils.dpToPx(PublishSaleProductRateActivity.this, 210.0f);
                            // For row 0 the offset is how far its top is above the list, e.g. top
                            // -40 gives 40; for rows 1 to 7 it is 210dp minus the top, e.g. 630 -
                            // 100 = 530 at 3x density. Only rows 0 and 1 exist here.
                            if (position == 0) {
                                offset = -top;
                            } else if (position < 8) {
                                offset = max - top;
                            }
                        }
                    }
                    return offset;
                }
            }
        );

        ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first, so the bounds are set only once, after the
                // first layout pass.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustRecyclerOffset();
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    private void adjustRecyclerOffset()
    {
        // The bottom bound is max(0, 210dp + 128dp - height). At 3x density that is 630 + 384 =
        // 1014, so a height of 800 gives 214. The height is read from the layout params, so
        // MATCH_PARENT (-1) would give 1015.
        int maxOffset = DisplayUtils.dpToPx(this, 210.0f);
        int vh = maxOffset + DisplayUtils.dpToPx(this, 128.0f);
        int h = recyclerView.getLayoutParams().height;
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager) recyclerView.getLayoutManager();

        layoutManager.setBounds(0, 0, 0, Math.max(0, vh - h));
    }

    private List<FlexibleItem> createItems()
    {
        // The order fixes positions: the basic rating row is 0 and the other rating row is 1, the
        // indices the callbacks refresh.
        List<FlexibleItem> items = new ArrayList<>();
        items.add(new PublishBasicRateItem());
        items.add(new PublishOtherRateItem());
        return items;
    }

    private void loadMyRate()
    {
        MyApplication myApplication = (MyApplication) getApplicationContext();

        // Does nothing, without a message, when offline or when a loading dialog is already up;
        // otherwise it shows the dialog that the callback dismisses.
        if (NetworkUtil.isNetworkAvailable(this) && !LoadingDialogFragment.isLoadingShowing(this)) {
            LoadingDialogFragment.showLoading(this);
            HttpTask httpTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpResponse v)
                {
                    LoadingDialogFragment.dismissLoading(PublishSaleProductRateActivity.this);

                    ArrayList<JSONObject> lis = new ArrayList<>();
                    // An empty body leaves the seeded rate in place. A parsed object replaces rate
                    // wholesale, so the seeded ids remain only if the response includes them.
                    if (v.body != null && v.body.length() > 0) {
                        JSONObject obj = JSON.parseObject(v.body);
                        if (obj != null) {
                            rate = obj;

                            // Both rows are refreshed 200 ms later so they rebind from the new
                            // rate.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemChanged(0);
                                    adapter.notifyItemChanged(1);
                                }
                            }, 200);
                        }
                    }
                }
            };

            DeviceToken deviceToken = DeviceToken.load();
            // Without a stored DeviceToken an empty token is sent.
            String token = deviceToken == null? "" : deviceToken.deviceToken;

            String prefix = myApplication.getApiBaseUrl();
            String url = prefix + "api/SaleProduct/GetMyProductRate";
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("member_id", Long.toString(myApplication.member.memberId));
                params.put("product_id", Integer.toString(product.getIntValue("id")));
                params.put("device_type", "1");
                params.put("device_token", token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Runs without the network or dialog checks loadMyRate makes, and on return dismisses the same
     * loading dialog that loadMyRate shows.
     */
    private void loadProductDetail()
    {
        HttpTask httpTask = new HttpTask() {
            @Override
            protected void onPostExecute(HttpResponse v)
            {
                LoadingDialogFragment.dismissLoading(PublishSaleProductRateActivity.this);

                ArrayList<JSONObject> lis = new ArrayList<>();
                if (v.body != null && v.body.length() > 0) {
                    JSONObject j = JSON.parseObject(v.body);
                    // The parsed response becomes the product as it stands, and both rows are then
                    // refreshed as in loadMyRate.
                    product = j;

                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(0);
                            adapter.notifyItemChanged(1);
                        }
                    }, 200);
                }
            }
        };

        MyApplication myApplication = (MyApplication) getApplicationContext();

        DeviceToken deviceToken = DeviceToken.load();
        String token = deviceToken == null? "" : deviceToken.deviceToken;

        String prefix = myApplication.getApiBaseUrl();
        String url = prefix + "api/SaleProduct/GetDetail";
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("member_id", Long.toString(myApplication.member.memberId));
            params.put("id", Integer.toString(product.getIntValue("id")));
            params.put("device_type", "1");
            params.put("device_token", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
        httpTask.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void finish()
    {
        super.finish();

        // Runs after super.finish so this screen leaves with the bottom push-out animation and no
        // enter animation.
        overridePendingTransition(0, R.anim.activity_push_bottom_out);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_close) {
            finish();
        } else if (view.getId() == R.id.btn_publish) {
            MyApplication myApplication = (MyApplication) getApplicationContext();
            // A tap while offline or while a loading dialog shows is ignored without a message.
            if (NetworkUtil.isNetworkAvailable(this) && !LoadingDialogFragment.isLoadingShowing(this)) {

                // The checks run in a fixed order and stop at the first failure with a toast.
                // Truth, attitude and quality levels must each be above 0, and a missing key reads
                // as 0. Content must be non-blank after trimming and at most 200 characters before
                // trimming, so "   " fails the first test and 201 characters fail the second.
                int truth_rate_level = rate.getIntValue("truth_rate_level");
                if (truth_rate_level <= 0) {
                    Toast.makeText(PublishSaleProductRateActivity.this, "请评价描述相符度等级！", Toast.LENGTH_SHORT).show();
                    return;
                }

                int attitude_rate_level = rate.getIntValue("attitude_rate_level");
                if (attitude_rate_level <= 0) {
                    Toast.makeText(PublishSaleProductRateActivity.this, "请评价服务态度等级！", Toast.LENGTH_SHORT).show();
                    return;
                }

                int quality_rate_level = rate.getIntValue("quality_rate_level");
                if (quality_rate_level <= 0) {
                    Toast.makeText(PublishSaleProductRateActivity.this, "请评价产品质量等级！", Toast.LENGTH_SHORT).show();
                    return;
                }

                String content = JsonUtils.getString(rate, "content", "");
                if (content.trim().length() <= 0) {
                    Toast.makeText(PublishSaleProductRateActivity.this, "点评内容过短！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (content.length() > 200) {
                    Toast.makeText(PublishSaleProductRateActivity.this, "点评内容不能超过200汉字！", Toast.LENGTH_SHORT).show();
                    return;
                }

                myApplication.hideKeyboard(PublishSaleProductRateActivity.this);

                LoadingDialogFragment.showLoading(this);
                HttpTask httpTask = new HttpTask() {
                    @Override
                    protected void onPostExecute(HttpResponse v)
                    {
                        // Only a "result" above 0 counts as success and closes the screen. An
                        // empty body or a result of 0 or less shows a failure toast and leaves the
                        // form open.
                        if (PublishSaleProductRateActivity.this != null) {
                            int result = 0;
                            if (v.body != null && v.body.length() > 0) {
                                JSONObject j = JSON.parseObject(v.body);
                                result = j.getIntValue("result");
                            }

                            LoadingDialogFragment.dismissLoading(PublishSaleProductRateActivity.this);
                            if (result > 0) {
                                Toast.makeText(PublishSaleProductRateActivity.this, "点评成功", Toast.LENGTH_SHORT).show();
                                PublishSaleProductRateActivity.this.finish();
                            } else {
                                Toast.makeText(PublishSaleProductRateActivity.this, "点评失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };

                DeviceToken deviceToken = DeviceToken.load();
                String token = deviceToken == null? "" : deviceToken.deviceToken;

                String prefix = myApplication.getApiBaseUrl();
                String url = prefix + "api/SaleProduct/PublishRate";
                // The rate fields plus device_type and device_token make up the POST body.
                JSONObject jsonObject = new JSONObject(rate);
                try {
                    jsonObject.put("device_type", "1");
                    jsonObject.put("device_token", token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, jsonObject).setPost(true).setUserAgent(DeviceInfo.describeDevice());
                httpTask.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saleproduct_publish_rate_activity);
        // The list is set up before initProduct so the adapter exists before any request that
        // refreshes it starts.
        initRecyclerView();
        initProduct();
    }
}
