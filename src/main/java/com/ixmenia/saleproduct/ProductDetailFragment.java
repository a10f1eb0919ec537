/*
 * Shows a sale product's detail screen: a square image gallery sits behind a vertically bouncing
 * list whose rows are a gallery spacer, the product detail, an optional latest-rate card, the shop
 * card and then related products. onActivityCreated parses the product, builds the gallery and
 * then the list, in that order, because the list's first row wraps the gallery container. Two
 * background HTTP requests fetch the latest rate and the related products, and their callbacks
 * insert rows into the shared adapter and recompute the scroll bounds. The list's scroll offset is
 * rebuilt by adding up estimated row heights, and a scroll listener uses it to move the gallery at
 * half speed and hide it once it is scrolled past. Tapping a gallery image opens a full-screen
 * photo gallery at the page the indicator shows.
 */
package com.ixmenia.saleproduct;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.commonitem.ImageItem;
import com.ixmenia.commonitem.SyncScrollHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.PagerIndicator;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;
import com.solbetec.widget.photogallery.PhotoGalleryActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener for gallery images and its own item-changed listener for the
 * gallery pager, so both kinds of event come back to this fragment.
 */
public class ProductDetailFragment extends Fragment implements View.OnClickListener, DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {

    /**
     * Parsed product data, set by initProduct; later steps read "id", "member_id", "class_id" and
     * "medias" from it.
     */
    public JSONObject product = null;
    public CompanyProfile memberLoader = null;
    /**
     * First rate returned by loadRates; buildItems only adds a rate row when this is already set.
     */
    public JSONObject latestRate = null;

    /**
     * Sized to a square of screen width in initGallery and moved vertically by the list's scroll
     * listener.
     */
    public FrameLayout galleryContainer = null;
    private DiscreteScrollView galleryView = null;
    private PagerIndicator pagerIndicator = null;
    // Main RecyclerView
    public RecyclerView recyclerView;
    /**
     * Row order is fixed: index 0 is the gallery spacer, index 1 the ProductDetailItem and index 2
     * either the rate card or the shop card, and the offset and bounds code casts by these
     * indexes.
     */
    public FlexibleAdapter<FlexibleItem> adapter;
    public FlexibleAdapter<FlexibleItem> galleryAdapter;

    /**
     * Reads the "product" argument, which may arrive either as a HashMap or as a JSONObject; any
     * other type leaves product null.
     */
    private void initProduct() {
        Serializable obj = getArguments().getSerializable("product");
        if (obj != null) {
            if (obj instanceof HashMap<?, ?>) {
                HashMap<?, ?> hashMap = (HashMap<?, ?>)obj;
                // The unchecked cast assumes every key is a String, which is what JSONObject
                // needs.
                product = new JSONObject((HashMap<String, Object>)hashMap);
            } else if (obj instanceof JSONObject) {
                product = (JSONObject)obj;
            }
        }

        // Without product data the fragment shows a short toast and finishes its activity.
        if (product == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            memberLoader = new CompanyProfile();
            memberLoader.memberId = product.getLongValue("member_id");

            MyApplication app = (MyApplication)getActivity().getApplicationContext();
            // fastjson's getLongValue gives 0 for a missing key, so the shop profile is only
            // loaded when "member_id" is present and positive.
            if (memberLoader.memberId > 0) {
                CompanyProfile.ProfileCallback profileCallback = new CompanyProfile.ProfileCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The shop item sits at position 2 when there is no rate item and at 3
                        // when there is one, so the class check picks the index to redraw.
                        if (adapter != null) {
                            if (adapter.getItem(2) instanceof ShopDetailItem) {
                                adapter.notifyItemChanged(2);
                            } else {
                                adapter.notifyItemChanged(3);
                            }
                        }
                    }
                };

                DeviceToken deviceToken = DeviceToken.load();
                // An empty token is sent when no device token is stored, the same rule used by
                // every request in this fragment.
                String devTok = (deviceToken == null) ? "" : deviceToken.deviceToken;
                memberLoader.loadDetail(profileCallback, app.getWebBaseUrl(), app.member.memberId, devTok);
            }

            // The membership action is recorded only for products that carry a "class_id".
            if (product.containsKey("class_id")) {
                app.createMembershipAction("", 3, 1,
                        product.getIntValue("class_id"), product.getIntValue("id"), 0, 0,
                        product.getString("class_name"), product.getString("full_category_ids"),
                        product.getString("full_category_names"), null);
            }
        }
    }

    /**
     * Must run after initGallery, because buildItems wraps galleryContainer in the first row and
     * the scroll listener moves it.
     */
    private void initRecyclerView() {
        View view = getView();

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        adapter = new FlexibleAdapter<FlexibleItem>(buildItems());
        // Stable ids let the adapter keep views matched to items when the rate and related rows
        // are inserted later.
        adapter.setHasStableIds(true);
        adapter.setDisplayHeadersAtStartUp(true);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        int padding = DisplayUtils.dpToPx(getActivity(), 8);
        int resid = R.color.main_background_light;
        ColorDrawable divider = new ColorDrawable(ContextCompat.getColor(getActivity(), resid));
        // Rate, shop and section header rows get an 8dp gap above them. Related rows get 1px above
        // (the 1px used in the 125dp + 1px related-row step), and the last row 8dp below.
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.saleproduct_latest_rate_item, 0, padding, 0, 0)
                .addItemViewType(R.layout.saleproduct_shop_detail_item, 0, padding, 0, 0)
                .addItemViewType(R.layout.common_item_section_header, 0, padding, 0, 0)
                .addItemViewType(R.layout.saleproduct_related_item, 0, 1, 0, padding)
                .withEdge(true)
                .showFirst(false)
                .withDivider(divider)
                .withDrawOver(true);
        recyclerView.addItemDecoration(builder);

        // Turning off change animations makes notifyItemChanged, for example after the shop
        // profile loads, redraw the row in place without a cross-fade.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getVerticalOffset() {
                // Integer.MIN_VALUE is returned when there are no items or the first visible row
                // has no view, so no offset can be worked out.
                int offset = Integer.MIN_VALUE;

                int numChilds = layoutManager.getItemCount();
                if (numChilds > 0) {
                    // search for the top item
                    View firstItem = null;
                    // The offset is the sum of the heights of all rows above the first visible
                    // one, minus that row's decorated top. For example, with first position 2, a
                    // gallery 1080px high, a detail row of 600px and a top of -50px, the offset is
                    // 600 + 1080 + 50 = 1730.
                    int firstItemPos = layoutManager.findFirstVisibleItemPosition();
                    if (firstItemPos != RecyclerView.NO_POSITION) {
                        firstItem = layoutManager.findViewByPosition(firstItemPos);
                    }

                    if (firstItem != null) {
                        Resources resources = getActivity().getResources();
                        DisplayMetrics dm = resources.getDisplayMetrics();
                        int galleryHeight = dm.widthPixels;
                        ProductDetailItem detailItem = (ProductDetailItem)adapter.getItem(1);
                        int detailItemHeight = detailItem.measureHeight(getActivity());
                        int posY = layoutManager.getDecoratedTop(firstItem);
                        // The spacer row is as high as the gallery, so at position 0 the offset is
                        // simply how far its top has moved above the list.
                        if (firstItemPos == 0) {
                            offset = (int)(-posY + 0.5);
                        } else if (firstItemPos == 1) {
                            offset = (int)(galleryHeight - posY + 0.5);
                        } else if (firstItemPos == 2) {
                            offset = (int)(detailItemHeight + galleryHeight - posY + 0.5);
                        } else if (firstItemPos == 3){
                            // Whether index 2 holds a rate card decides what sits above position
                            // 3: the rate card's measured height plus its 8dp gap, or otherwise a
                            // fixed 175dp plus 8dp.
                            if (adapter.getItem(2) instanceof LatestProductRateItem) {
                                LatestProductRateItem item = (LatestProductRateItem)adapter.getItem(2);
                                int cardDetailHeight = (int)(item.calculateHeight(getActivity()) +
                                        DisplayUtils.dpToPx(getActivity(), 8) + 0.5);
                                offset = (int)(cardDetailHeight + detailItemHeight + galleryHeight - posY + 0.5);
                            } else {
                                int relatedItemHeight = DisplayUtils.dpToPx(getActivity(), 175);
                                int cardDetailHeight = relatedItemHeight + DisplayUtils.dpToPx(getActivity(), 8);
                                offset = (int)(cardDetailHeight + detailItemHeight + galleryHeight - posY + 0.5);
                            }
                        } else if (firstItemPos == 4) {
                            // At position 4 a fixed 175dp plus 8dp block is always counted, plus
                            // the rate card and its gap when present, or otherwise a fixed 48dp.
                            int relatedItemHeight = DisplayUtils.dpToPx(getActivity(), 175);
                            int cardDetailHeight = relatedItemHeight + DisplayUtils.dpToPx(getActivity(), 8);
                            if (adapter.getItem(2) instanceof LatestProductRateItem) {
                                LatestProductRateItem item = (LatestProductRateItem) adapter.getItem(2);
                                int rateDetailHeight = (int) (item.calculateHeight(getActivity()) +
                                        DisplayUtils.dpToPx(getActivity(), 8) + 0.5);
                                offset = (int) (rateDetailHeight + cardDetailHeight +
                                        detailItemHeight + galleryHeight - posY + 0.5);
                            } else {
                                offset = (int) (cardDetailHeight + DisplayUtils.dpToPx(getActivity(), 48) +
                                        detailItemHeight + galleryHeight - posY + 0.5);
                            }
                        } else {
                            // From position 5 on, each further row counts as one related-row step
                            // of 125dp plus 1px. At density 2 that step is 251px, so a first
                            // visible position of 7 with a rate card adds 2 × 251 = 502px to the
                            // fixed part.
                            int relatedItemHeight = DisplayUtils.dpToPx(getActivity(), 175);
                            int cardDetailHeight = relatedItemHeight + DisplayUtils.dpToPx(getActivity(), 8);
                            int shopDetailHeight = DisplayUtils.dpToPx(getActivity(), 48);
                            int relatedItemStepY = DisplayUtils.dpToPx(getActivity(), 125) + 1;
                            if (adapter.getItem(2) instanceof LatestProductRateItem) {
                                LatestProductRateItem item = (LatestProductRateItem) adapter.getItem(2);
                                int rateDetailHeight = (int) (item.calculateHeight(getActivity()) +
                                        DisplayUtils.dpToPx(getActivity(), 8) + 0.5);
                                offset = (int) (rateDetailHeight + cardDetailHeight + shopDetailHeight +
                                        detailItemHeight + galleryHeight - posY + 0.5) +
                                        (firstItemPos - 5) * relatedItemStepY;
                            } else {
                                offset = (int) (shopDetailHeight + cardDetailHeight + detailItemHeight +
                                        galleryHeight - posY + 0.5) +
                                        (firstItemPos - 4) * relatedItemStepY;
                            }

                        }
                    }
                }

                return offset;
            }

            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }
        });

        // Bounds need the list's real height, so they are first computed after the first layout
        // pass.
        ViewTreeObserver observer = recyclerView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                // The listener removes itself so that bounds are computed only once here; later
                // changes call updateBounceOffset directly.
                observer.removeOnGlobalLayoutListener(this);

                updateBounceOffset();
            }
        });

        // Gives the gallery a parallax effect from the layout manager's offset. When pulled down
        // (offset ≤ 0) the gallery moves with the content, between 0 and screen width it moves at
        // half speed, and beyond that it stays at minus half the width and is hidden. For example,
        // with a width of 1080px and an offset of 400px, the translation is -200px.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Resources resources = recyclerView.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                float maxOffsetY = dm.widthPixels;

                BounceHost host = (BounceHost)recyclerView.getLayoutManager();
                if (host.getOffsetY() <= 0) {
                    galleryContainer.setTranslationY(-host.getOffsetY());
                    if (galleryContainer.getVisibility() != View.VISIBLE) {
                        galleryContainer.setVisibility(View.VISIBLE);
                    }
                } else if (host.getOffsetY() >= maxOffsetY) {
                    galleryContainer.setTranslationY(-maxOffsetY / 2);
                    if (galleryContainer.getVisibility() == View.VISIBLE) {
                        galleryContainer.setVisibility(View.INVISIBLE);
                    }
                } else {
                    galleryContainer.setTranslationY(-host.getOffsetY() / 2);
                    if (galleryContainer.getVisibility() != View.VISIBLE) {
                        galleryContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Both requests start only after the adapter exists, because their callbacks insert rows
        // into it.
        loadRates();
        loadRelatedProducts();
    }

    /**
     * Sets up the horizontal image pager and its page indicator inside a container whose height
     * equals the screen width, so each page is square.
     */
    private void initGallery() {
        Resources resources = getActivity().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        View view = getView();
        galleryContainer = (FrameLayout)view.findViewById(R.id.fl_gallery_container);
        galleryContainer.getLayoutParams().height = dm.widthPixels;

        galleryView = (DiscreteScrollView)galleryContainer.findViewById(R.id.gallery);
        pagerIndicator = (PagerIndicator)galleryContainer.findViewById(R.id.pager_indicator);

        galleryView.setOrientation(Orientation.HORIZONTAL);
        // Page changes go to onItemChanged, which keeps the indicator in step.
        galleryView.addOnItemChangedListener(this);
        galleryView.setHasFixedSize(true);

        ScaleTransformer transformer = new ScaleTransformer.Builder()
                .setScale(1.0f)
                .build();
        galleryView.setItemTransformer(transformer);

        RecyclerView.ItemAnimator animator = galleryView.getItemAnimator();
        ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);

        galleryAdapter = new FlexibleAdapter<FlexibleItem>(buildGalleryItems());
        galleryView.setAdapter(galleryAdapter);
        pagerIndicator.setOverlayerDrawable(null);
        // The indicator gets one page per media entry and none when the product has no "medias".
        pagerIndicator.setPageCount(galleryAdapter.getItemCount());
    }

    /**
     * Works out the full content height from the same row-height estimates used by the offset
     * provider, and limits the bounce layout to scrolling between 0 and that height minus the
     * list's height. getActivity is checked because this also runs from delayed and network
     * callbacks that may fire after the fragment is detached.
     */
    private void updateBounceOffset() {
        if (getActivity() != null) {
            int height = 0;
            int relatedItemHeight = DisplayUtils.dpToPx(getActivity(), 125) + 1;
            // Example at density 2 with a rate card of 300px and 7 items: the card and gap give
            // 316, then 96 + 251 × 2 + 16 = 614, the gallery adds 1080, the detail row say 600,
            // and the final 175dp + 8dp adds 366, for a total of 2976. In a list 1800px high that
            // gives maxTop = 1176.
            if (adapter.getItem(2) instanceof LatestProductRateItem) {
                LatestProductRateItem item = (LatestProductRateItem)adapter.getItem(2);
                int cardDetailHeight = item.calculateHeight(getActivity()) +
                        DisplayUtils.dpToPx(getActivity(), 8);
                height += cardDetailHeight;
                if (adapter.getItemCount() > 4) {
                    height += DisplayUtils.dpToPx(getActivity(), 48) + relatedItemHeight *
                            (adapter.getItemCount() - 5) + DisplayUtils.dpToPx(getActivity(), 8);
                }
            } else {
                // Without a rate card the related rows start one index earlier, so the count
                // subtracts 4 instead of 5.
                if (adapter.getItemCount() > 3) {
                    height += DisplayUtils.dpToPx(getActivity(), 48) + relatedItemHeight *
                            (adapter.getItemCount() - 4) + DisplayUtils.dpToPx(getActivity(), 8);
                }
            }

            Resources resources = getActivity().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            height += dm.widthPixels; // gallery
            ProductDetailItem detailItem = (ProductDetailItem)adapter.getItem(1);
            height += detailItem.measureHeight(getActivity());

            // A further block of 175dp plus 8dp is always added, whatever the row count.
            int relatedHeight = DisplayUtils.dpToPx(getActivity(), 175);
            int cardDetailHeight = relatedHeight + DisplayUtils.dpToPx(getActivity(), 8);
            height += cardDetailHeight;
            // Clamped at 0 so that content shorter than the list gives no scroll range instead of
            // a negative one.
            int maxTop = Math.max(0, height - recyclerView.getHeight());
            ((BounceLinearLayoutManager)recyclerView.getLayoutManager()).setBounds(0, 0, 0, maxTop);
        }
    }

    /**
     * Builds the initial rows in the fixed order the height code relies on: spacer, detail, an
     * optional rate card and the shop card. Related products are appended later by
     * loadRelatedProducts.
     */
    private List<FlexibleItem> buildItems() {
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();

        items.add(new SyncScrollHeaderItem(galleryContainer));

        ProductDetailItem detailItem = new ProductDetailItem(product);
        items.add(detailItem);

        if (latestRate != null) {
            LatestProductRateItem latestRateItem = new LatestProductRateItem(this);
            items.add(latestRateItem);
        }
        items.add(new ShopDetailItem(this));
        return items;
    }

    /**
     * Fetches related products for this shop and category and appends them below the shop card.
     * When there is no network nothing is requested and no loading dialog appears.
     */
    private void loadRelatedProducts() {
        MyApplication application = (MyApplication)getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(application)) {
            // The check avoids stacking a second loading dialog while another one is still
            // showing.
            if (!LoadingDialogFragment.isLoadingShowing(getActivity())) {
                LoadingDialogFragment.showLoading(getActivity());
            }

            HttpTask getRelatedProductsTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse obj) {
                    onResponse(obj);
                }

                protected void onResponse(HttpTask.HttpResponse response) {
                    // If the fragment has already been detached the response is dropped, and the
                    // dialog is not dismissed here.
                    if (getActivity() != null) {
                        LoadingDialogFragment.dismissLoading(getActivity());
                        final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                        // An empty body or empty array still goes through the delayed add with an
                        // empty list, so the bounds are recomputed either way.
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray dataArray = JSON.parseArray(response.body);
                            if (dataArray != null && dataArray.size() > 0) {
                                // All related rows share this one section header item.
                                CommonSectionHeaderItem headerItem = new CommonSectionHeaderItem("您可能感兴趣",
                                        "", DisplayUtils.dpToPx(getActivity(), 40), Color.WHITE);

                                for (int i = 0; i < dataArray.size(); i++) {
                                    JSONObject itemJSON = dataArray.getJSONObject(i);
                                    RelatedProductItem item = new RelatedProductItem(headerItem,
                                            itemJSON);
                                    items.add(item);
                                }
                            }
                        }

                        // After a 300ms delay the rows are appended at the end and the bounds
                        // recomputed to include them.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.addItems(adapter.getItemCount(), items);
                                updateBounceOffset();
                            }
                        }, 300);
                    }
                }
            };

            DeviceToken deviceToken = DeviceToken.load();
            String devTok = (deviceToken == null) ? "" : deviceToken.deviceToken;
            SharedPreferences sp = application.getSharedPreferences("login", Context.MODE_PRIVATE);
            // The defaults -181 and -91 lie just outside the valid longitude and latitude ranges,
            // and they are sent as they are when no position is saved.
            float longitude = sp.getFloat("longitude", -181.0f);
            float latitude = sp.getFloat("latitude", -91.0f);
            long shopMemberId = product.getLongValue("member_id");
            int categoryId = product.getIntValue("class_id");

            String url = application.getApiBaseUrl() + "api/SaleProduct/GetRelatedProducts";
            HashMap<String, String> params = new HashMap<String, String>();
            // If an exception is thrown while filling the parameters, it is printed and the
            // request still goes out with whatever parameters were already put.
            try {
                params.put("member_id", Long.toString(application.member.memberId));
                params.put("cur_shop_member_id", Long.toString(shopMemberId));
                params.put("area_id", Integer.toString(application.member.areaId));
                params.put("category_id", Integer.toString(categoryId));
                params.put("longitude", Float.toString(longitude));
                params.put("latitude", Float.toString(latitude));
                params.put("device_type", "1");
                params.put("device_token", devTok);
            } catch (Exception ex){
                ex.printStackTrace();
            }

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(
                    DeviceInfo.describeDevice());

            // The thread pool executor lets this request run alongside the rates request instead
            // of waiting behind it on AsyncTask's serial executor.
            getRelatedProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Makes one square ImageItem, a screen width on each side, per media entry, with this fragment
     * as the click listener; with no "medias" the list is empty.
     */
    public List<FlexibleItem> buildGalleryItems() {
        Resources resources = getActivity().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        List<FlexibleItem> items = new ArrayList<>();

        JSONArray medias = product.getJSONArray("medias");
        if (medias != null && medias.size() > 0) {
            for (int i = 0; i < medias.size(); i++) {
                JSONObject item = medias.getJSONObject(i);

                ImageItem gi = new ImageItem(item, dm.widthPixels, dm.widthPixels, this);
                items.add(gi);
            }
        }

        return items;
    }

    /**
     * Keeps the indicator on the current page, and onClick later reads this index as the page to
     * start the photo gallery on.
     */
    @Override
    public void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        pagerIndicator.setSelectedIndex(adapterPosition);
    }

    /**
     * Requests one rate for this product and keeps the first element of the returned array.
     * Nothing is requested when there is no network.
     */
    public void loadRates() {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(application)) {
            HttpTask getFinishralTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse obj) {
                    onResponse(obj);
                }

                protected void onResponse(HttpTask.HttpResponse response) {
                    if (getActivity() != null) {
                        if (response.body != null && response.body.length() > 0) {

                            JSONArray dataArray = JSON.parseArray(response.body);
                            if (dataArray != null && dataArray.size() > 0) {
                                latestRate = dataArray.getJSONObject(0);

                                if (adapter != null) {
                                    // When index 2 already holds a rate card that row is removed;
                                    // otherwise a new rate card is inserted at index 2, pushing
                                    // the shop card to 3, and the bounds are recomputed.
                                    if (adapter.getItem(2) instanceof LatestProductRateItem) {
                                        adapter.removeItem(2);
                                    } else {
                                        LatestProductRateItem item =
                                                new LatestProductRateItem(ProductDetailFragment.this);
                                        adapter.addItem(2, item);
                                        updateBounceOffset();
                                    }
                                }
                            }
                        }
                    }
                }
            };

            DeviceToken deviceToken = DeviceToken.load();
            String devTok = (deviceToken == null) ? "" : deviceToken.deviceToken;
            String url = application.getApiBaseUrl() + "api/SaleProduct/GetRates";
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                // The id is read as an int and widened to long for the parameter.
                params.put("product_id", Long.toString(product.getIntValue("id")));
                params.put("request_count", "1");
                params.put("exclude_ids", "0");
                params.put("device_type", "1");
                params.put("device_token", devTok);
            } catch (Exception ex){
                ex.printStackTrace();
            }

            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(
                    DeviceInfo.describeDevice());

            getFinishralTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Builds the data for the full-screen photo gallery, one entry per media with an
     * original-image URL and per-file cache directories. Entries whose page has a live view also
     * carry its on-screen position, view size and bitmap size.
     */
    public ArrayList<com.solbetec.media2.ImageItem> buildPhotoGalleryData() {
        MyApplication application = (MyApplication)getActivity().getApplicationContext();
        ArrayList<com.solbetec.media2.ImageItem> items = new ArrayList<>();

        Resources res = getActivity().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        int thumbWidth = dm.widthPixels;
        int thumbHeight = dm.widthPixels;

        JSONArray medias = product.getJSONArray("medias");
        if (medias != null && medias.size() > 0) {
            for (int i = 0; i < medias.size(); i++) {
                JSONObject item = medias.getJSONObject(i);
                int mediaId = item.getIntValue("file_id");
                // Each media gets its own directory under the images cache, named by its
                // "file_id", which is created if it is missing.
                String baseCacheDir = FileUtils.createCacheDir("/Images/", application);
                String cacheDir = baseCacheDir + String.format("%d", mediaId);
                File dir = new File(cacheDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                int imageWidth, imageHeight;
                DeviceToken deviceToken = DeviceToken.load();
                String devTok = (deviceToken == null) ? "" : deviceToken.deviceToken;
                String origCacheDir = String.format("%s/original", cacheDir);
                // The thumbnail directory is named after the requested size; for a 1080px-wide
                // screen it is the media directory plus "/1080_1080".
                String thumbCacheDir = String.format("%s/%d_%d", cacheDir, thumbWidth, thumbHeight);
                String imageUrl = String.format(
                        "%sapi/UploadFile/GetOriginalImage?f=%d&device_type=1&device_token=%s",
                        application.getApiBaseUrl(), mediaId, devTok);

                // Only pages the pager currently holds a view holder for can give position and
                // size; the others get -1 placeholders.
                ImageItem.ImageViewHolder viewHolder = (ImageItem.ImageViewHolder)
                        galleryView.findViewHolderForItem(i);
                com.solbetec.media2.ImageItem image;
                if (viewHolder != null) {
                    int x, y;
                    int[] location = new int[2];
                    View imgView = viewHolder.itemView;
                    ImageView iv = (ImageView)imgView;
                    iv.getLocationOnScreen(location);
                    x = location[0];
                    y = location[1];
                    imageWidth = iv.getWidth();
                    imageHeight = iv.getHeight();
                    int bmpWidth = imageWidth, bmpHeight = imageHeight;
                    // When the view shows a bitmap, the bitmap's own size is sent; otherwise the
                    // view's size is used in its place.
                    if (iv.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
                        bmpWidth = d.getBitmap().getWidth();
                        bmpHeight = d.getBitmap().getHeight();
                    }
                    image = new com.solbetec.media2.ImageItem(imageUrl, origCacheDir, null,
                            null, null, x, y, iv.getWidth(), iv.getHeight(), i, thumbCacheDir,
                            thumbWidth, thumbHeight, bmpWidth, bmpHeight, iv.getScaleType(),
                            true);
                } else {
                    // Entries without a live view use -1 for position and sizes and CENTER_CROP as
                    // the scale type.
                    image = new com.solbetec.media2.ImageItem(imageUrl, origCacheDir, null,
                            null, null, -1, -1, -1, -1, i, thumbCacheDir, thumbWidth,
                            thumbHeight, -1, -1, ImageView.ScaleType.CENTER_CROP,
                            true);
                }

                items.add(image);
            }
        }

        return items;
    }

    /**
     * Runs the three init steps in order: the product first, since the gallery and the list read
     * it, then the gallery, since the list's spacer row wraps its container.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initProduct();
        initGallery();
        initRecyclerView();
    }

    @Override
    public void onClick(View view) {
        // Only clicks on gallery images are handled; other views are ignored.
        if (view.getId() == R.id.image_item) {
            JSONArray medias = product.getJSONArray("medias");
            int mediaCount = 0;
            if (medias != null) {
                mediaCount = medias.size();
            }
            int startPos = pagerIndicator.getSelectedIndex();
            // Falls back to page 0 when the indicator index is outside the media range, for
            // example when the product has no media.
            if (startPos < 0 || startPos >= mediaCount) {
                startPos = 0;
            }

            Intent intent = new Intent(ProductDetailFragment.this.getActivity(),
                    PhotoGalleryActivity.class);
            ArrayList<com.solbetec.media2.ImageItem> items = buildPhotoGalleryData();
            intent.putExtra("data_source", items);
            intent.putExtra("start_pos", startPos);
            ProductDetailFragment.this.getActivity().startActivity(intent);
            // Disable animation of activity transition.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(R.layout.saleproduct_detail_fragment, container, false);
    }
}
