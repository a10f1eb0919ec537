/*
 * Builds a page for one category type taken from the "type" argument: a horizontal gallery in a
 * FrameLayout sits above a three-column bouncing grid whose first item, a SyncScrollHeaderItem, is
 * given that container. onActivityCreated binds the title and pager texts, sets up the gallery,
 * then builds the grid and starts three requests that may finish in any order: gallery entries,
 * category cells and a list of market-info entries. Category cells are inserted at position 1 and
 * market-info rows appended at the end, each after 300 ms, and changes to content or gallery
 * height rerun updateBounceRange. A scroll listener moves the gallery container at half the grid's
 * speed and hides it once scrolled past its height.
 */
package com.ixmenia.marketinfo;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.ActionFooterItem;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.commonitem.SyncScrollHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;
import com.solbetec.widget.discretescrollview.Orientation;
import com.solbetec.widget.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketinfoTableFragment extends Fragment implements View.OnClickListener, FragmentVisibilityListener, DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
    // 自定义变量
    // -- 分类视图
    private int categoryType;
    /**
     * Stays NO_POSITION until the gallery reports a selection, so earlier updateGalleryHeight
     * calls are ignored.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Null until the category response arrives; the offset provider and updateBounceRange treat
     * null and empty as zero category rows.
     */
    private JSONArray categoryList = null;
    /**
     * Set by the market-info response and read only for its size in updateBounceRange.
     */
    private JSONArray marketInfoList = null;

    // UI
    private TextView titleText;
    private TextView pagerText;
    public RecyclerView tableRecyclerView;
    public FlexibleAdapter<FlexibleItem> collectionAdapter;
    public FrameLayout galleryContainer = null;
    private DiscreteScrollView galleryView = null;
    public FlexibleAdapter<FlexibleItem> galleryAdapter;

    /**
     * showFlag true loads the gallery entries under a parent id mapped from categoryType (1, 2,
     * anything else); false loads the category cells under categoryType itself. Offline, nothing
     * is requested and nothing is shown.
     */
    private void loadCategories(final boolean showFlag) {
        // 获取页面运行的上下文对象
        final MyApplication application = (MyApplication)getActivity().getApplicationContext();
        // 检查网络连接
        if(!NetworkUtil.isNetworkAvailable(getActivity())) return;

        // 获取页面查询类型
        int pageType = this.categoryType;
        if(showFlag) pageType = (this.categoryType == 1)? 257: (this.categoryType == 2)? 275: 284;

        // 获取设备令牌
        DeviceToken deviceToken = DeviceToken.load();
        String deviceTokenValue = (deviceToken == null)? "": deviceToken.deviceToken;

        // 创建异步请求任务
        final HttpTask asyncTask = new HttpTask() {
            protected void onResponse(HttpResponse result) {
                // 获取查询标志
                boolean showFlag = result.headers.getBoolean("table_category_flag");

                // 检查Android活动
                if(getActivity() == null) return;

                // 处理返回结果
                if(showFlag) {
                    final List<FlexibleItem> items = new ArrayList<>();
                    // The gallery data set is replaced only when the body is non-empty; an empty
                    // body leaves the gallery as it was.
                    if(result.body != null && result.body.length() > 0) {
                        JSONArray array = JSON.parseArray(result.body);
                        if(array != null && array.size() > 0) {
                            for(int i = 0; i < array.size(); i++) {
                                JSONObject catObj = array.getJSONObject(i);
                                MarketInfoTableItem item = new MarketInfoTableItem(catObj, MarketinfoTableFragment.this);
                                items.add(item);
                            }
                        }
                        galleryAdapter.updateDataSet(items);
                    }
                } else {
                    final List<FlexibleItem> items = new ArrayList<>();
                    if(result.body != null && result.body.length() > 0) {
                        categoryList = JSON.parseArray(result.body);
                        if(categoryList != null && categoryList.size() > 0) {
                            for(int i = 0; i < categoryList.size(); i++) {
                                JSONObject catObj = categoryList.getJSONObject(i);
                                CategoryCollectionItem item = new CategoryCollectionItem(catObj);
                                items.add(item);
                            }
                            // Pads the list to whole rows of three with data-less cells: 7
                            // categories leave 7 % 3 = 1, so 2 blanks are added and 9 cells fill 3
                            // rows. The offset provider repeats this count.
                            if(categoryList.size() % 3 != 0) {
                                int count = 3 - categoryList.size() % 3;
                                for(int i = 0; i < count; i++) {
                                    items.add(new CategoryCollectionItem(null));
                                }
                            }
                        }
                    }
                    tableRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Inserting at 1, just below the header, keeps categories above the
                            // market-info rows even when that response was appended first.
                            collectionAdapter.addItems(1, items);

                            // 重新调整顶部裁剪范围
                            updateBounceRange();
                        }
                    }, 300);
                }
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse o) {
                onResponse(o);
            }
        };

        // 构造请求参数
        String url = application.getApiBaseUrl() + "api/Category/GetMarketInfoClassList";

        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("parent_id", Long.toString(pageType));
            params.put("load_child_flag", "1");
            params.put("device_type", "1");
            params.put("device_token", deviceTokenValue);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        Bundle args = new Bundle();
        args.putBoolean("table_category_flag", showFlag);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, args).setUserAgent(DeviceInfo.describeDevice());
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void bindViews() {
        // 获取参数
        categoryType = getArguments().getInt("type");

        // 获取文本框
        titleText = (TextView)getView().findViewById(R.id.tv_title);
        pagerText = (TextView)getView().findViewById(R.id.tv_gallery_pager);
    }

    private void setupRecyclerViews() {
        // 点击事件
        RelativeLayout headerView = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // On API 19 and above the header is made taller by the status bar height.
        if(Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerView.setLayoutParams(layoutParams);
        }
        Button backButton = (Button)headerView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        // 获取表格视图
        tableRecyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);

        // Create and bind the Adapter.
        collectionAdapter = new FlexibleAdapter<>(createInitialItems());
        tableRecyclerView.setAdapter(collectionAdapter);

        // 固定尺寸
        tableRecyclerView.setHasFixedSize(true);

        // Lets items span several of the three columns through the lookup below.
        collectionAdapter.setMultiSpanEnabled(true);

        // 添加分割线
        DividerBuilder builder = new DividerBuilder(getActivity())
            .addItemViewType(R.layout.marketinfo_item, 0, 1, 0, 0)
            .addItemViewType(R.layout.common_action_footer, 0, 1, 0, 0).withEdge(false);
        tableRecyclerView.addItemDecoration(builder);

        // 禁用变化动画
        ((SimpleItemAnimator)tableRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // 创建可回弹的三列布局管理器
        final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(tableRecyclerView, 3);
        // Each item decides its own span width out of 3 columns for its position.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                return collectionAdapter.getItem(position).getSpanSize(3, position);
            }
        });
        // Converts the first visible item into a vertical scroll offset, taking the header as one
        // screen width tall, category rows as 40 dp, the section header as 8 dp and market-info
        // rows as 90 dp plus 1 px. Integer.MIN_VALUE is returned when no view is found, and always
        // horizontally.
        layoutManager.setOffsetProvider(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                int offset = Integer.MIN_VALUE;
                if(layoutManager.getItemCount() > 0) {
                    // 获取目标View
                    int position = layoutManager.findFirstVisibleItemPosition();
                    View view = null;
                    if(position != RecyclerView.NO_POSITION) {
                        view = layoutManager.findViewByPosition(position);
                    }
                    if(view != null) {
                        // 获取可视顶部
                        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
                        int hiddenHeight = DisplayUtils.dpToPx(getActivity(), 40);
                        int categoryHeight = DisplayUtils.dpToPx(getActivity(), 90) + 1;
                        int top = layoutManager.getDecoratedTop(view);

                        int catCount = 0;
                        if(categoryList != null && categoryList.size() > 0) {
                            catCount = categoryList.size();
                            if(categoryList.size() % 3 != 0) {
                                int count = 3 - categoryList.size() % 3;
                                catCount += count;
                            }
                        }

                        // With 7 categories catCount is 9: positions 1-9 are cells, 10 is the
                        // section header at screenWidth + (9/3)*40 dp - top, and market rows start
                        // at 11. For position 13 the last branch gives screenWidth + 120 dp + 8 dp
                        // + 2*(90 dp + 1) - top.
                        if(position == 0) {
                            offset = -top;
                        } else if(position <= catCount + 1) {
                            offset = screenWidth + (position - 1) / 3 * hiddenHeight - top;
                        } else {
                            int spacing = DisplayUtils.dpToPx(getActivity(), 8);
                            offset = screenWidth + hiddenHeight * (catCount / 3);
                            offset += spacing;
                            offset += (position - catCount - 2) * categoryHeight - top;
                        }
                    }
                }
                return offset;
            }
        });

        // 关联上下滚动联动
        tableRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the bounds are first computed after the initial layout, when
                // the view height is known.
                tableRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateBounceRange();
            }
        });
        tableRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Gallery容器的高度
                int maxScrollHeight = galleryContainer.getLayoutParams().height;

                BounceHost layoutManager = (BounceHost)recyclerView.getLayoutManager();
                // Head的容器
                if(layoutManager.getOffsetY() <= 0) {
                    galleryContainer.setTranslationY(-layoutManager.getOffsetY());
                    if(galleryContainer.getVisibility() != View.VISIBLE)
                        galleryContainer.setVisibility(View.VISIBLE);
                } else if(layoutManager.getOffsetY() >= maxScrollHeight) {
                    galleryContainer.setTranslationY(-maxScrollHeight / 2);
                    if(galleryContainer.getVisibility() == View.VISIBLE)
                        galleryContainer.setVisibility(View.INVISIBLE);
                } else {
                    galleryContainer.setTranslationY(-layoutManager.getOffsetY() / 2);
                    if(galleryContainer.getVisibility() != View.VISIBLE)
                        galleryContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // 加载分类数据/行情数据
        loadCategories(true);
        // All three requests run on the thread pool in parallel; the insert positions give the
        // same grid order whichever arrives first.
        loadCategories(false);
        loadMarketInfos();
    }

    /**
     * Requests the first 12 market-info entries of a category id mapped from categoryType, with an
     * empty keyword and nothing excluded. The loading dialog is shown only when online, and the
     * response dismisses it only if the fragment is still attached.
     */
    private void loadMarketInfos() {
        // 获取页面运行的上下文对象
        final MyApplication application = (MyApplication)getActivity().getApplicationContext();
        // 检查网络连接
        if(!NetworkUtil.isNetworkAvailable(getActivity())) return;

        // 显示进度条
        LoadingDialogFragment.showLoading(getActivity());

        // 获取页面查询类型
        int categoryId = (categoryType == 1)? 25: (categoryType == 2)? 173: 122;

        // 获取设备令牌
        DeviceToken deviceToken = DeviceToken.load();
        String deviceTokenValue = (deviceToken == null)? "": deviceToken.deviceToken;

        // 创建异步请求任务
        final HttpTask asyncTask = new HttpTask() {
            protected void onResponse(HttpResponse result) {
                // 检查Android活动
                if(getActivity() == null) return;
                // 关闭进度条
                LoadingDialogFragment.dismissLoading(MarketinfoTableFragment.this.getActivity());

                // 处理返回结果
                final List<FlexibleItem> items = new ArrayList<>();
                // A non-empty list becomes an 8 dp section header, one row per entry and an action
                // footer; an empty result adds nothing but still reruns updateBounceRange.
                if(result.body != null && result.body.length() > 0) {
                    marketInfoList = JSON.parseArray(result.body);
                    if(marketInfoList != null && marketInfoList.size() > 0) {
                        CommonSectionHeaderItem header = new CommonSectionHeaderItem("", "", DisplayUtils.dpToPx(getActivity(), 8), ContextCompat.getColor(getActivity(), R.color.main_background_light));
                        items.add(header);
                        for(int i = 0; i < marketInfoList.size(); i++) {
                            JSONObject catObj = marketInfoList.getJSONObject(i);
                            MarketInfoItem item = new MarketInfoItem(catObj);
                            items.add(item);
                        }
                        ActionFooterItem footer = new ActionFooterItem(MarketinfoTableFragment.this);
                        items.add(footer);
                    }
                }

                tableRecyclerView.postDelayed(new Runnable() {
                    public void run() {
                        // Appended at the current end, so category cells inserted at position 1
                        // later still land above these rows.
                        collectionAdapter.addItems(collectionAdapter.getItemCount(), items);

                        // 重新调整顶部裁剪范围
                        updateBounceRange();
                    }
                }, 300);
            }

            @Override
            protected void onPostExecute(HttpTask.HttpResponse o) {
                onResponse(o);
            }
        };

        // 构造请求参数
        String url = application.getApiBaseUrl() + "api/MarketInfo/GetMarketInfos";

        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("member_id", Long.toString(application.member.memberId));
            params.put("keyword", "");
            params.put("category_id", Integer.toString(categoryId));
            params.put("request_count", "12");
            params.put("exclude_ids", "0");
            params.put("device_type", "1");
            params.put("device_token", deviceTokenValue);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // No args Bundle here, since this response has a single path.
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Must run before setupRecyclerViews: it assigns galleryContainer, which createInitialItems
     * hands to the header item, and galleryAdapter, which the gallery response fills.
     */
    private void setupGallery() {
        // 附加Header的事件
        galleryContainer = (FrameLayout)getView().findViewById(R.id.fl_gallery_container);
        galleryView = (DiscreteScrollView)galleryContainer.findViewById(R.id.gallery);

        // 设置方向与变换效果
        galleryView.setOrientation(Orientation.HORIZONTAL);
        // Selection changes arrive in onItemChanged.
        galleryView.addOnItemChangedListener(this);
        // A scale of 1 keeps side items at full size.
        galleryView.setItemTransformer(new ScaleTransformer.Builder().setScale(1f).build());
        ((SimpleItemAnimator)galleryView.getItemAnimator()).setSupportsChangeAnimations(false);

        // 创建Adapter并绑定数据
        galleryAdapter = new FlexibleAdapter<>(null);
        galleryView.setAdapter(galleryAdapter);
    }

    private List<FlexibleItem> createInitialItems() {
        // Generate some items.
        List<FlexibleItem> initialItems = new ArrayList<>();
        // galleryContainer is null here unless setupGallery has already run.
        initialItems.add(new SyncScrollHeaderItem(galleryContainer));
        return initialItems;
    }

    /**
     * While shown, the navigation fragment's edge threshold is narrowed to 20 dp; onPreHide
     * restores it to a third of the screen width.
     */
    @Override
    public void onPreShow() {
        // 调整上下分页的临界值
        NavigationFragment navFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navFragment != null) {
            int edgeThrehold = DisplayUtils.dpToPx(getActivity(), 20);
            navFragment.setEdgeThreshold(edgeThrehold);
        }
    }

    /**
     * Only the selected gallery page may resize the container; calls for other positions return at
     * once. Item 0, the synced header, is re-bound so the grid follows the new height, except
     * while the RecyclerView is computing a layout, when RecyclerView rejects change
     * notifications.
     */
    public void updateGalleryHeight(int movingPos, int targetHeight) {
        // 调整Gallery容器的高度/更新临界值
        if(movingPos != selectedPosition) return;
        galleryContainer.getLayoutParams().height = targetHeight;
        galleryContainer.requestLayout();
        if(!tableRecyclerView.isComputingLayout()) {
            collectionAdapter.notifyItemChanged(0);
        }

        // 更新顶部裁剪范围
        updateBounceRange();
    }

    /**
     * The position is stored before calling updateGalleryHeight so that call passes its selection
     * check; the pager is 1-based, so position 0 of 5 entries reads "1/5".
     */
    @Override
    public void onItemChanged(RecyclerView.ViewHolder viewHolder, int position) {
        // 获取目标Item
        selectedPosition = position;
        MarketInfoTableItem item = (MarketInfoTableItem)galleryAdapter.getItem(selectedPosition);

        // 将数据绑定到Header上
        titleText.setText(item.info.getString("text"));
        pagerText.setText(String.format("%d/%d", position + 1, galleryAdapter.getItemCount()));

        // 调整Gallery容器的高度/更新临界值
        updateGalleryHeight(selectedPosition, item.totalHeight);
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onPreHide() {
        // 将边界阈值重置
        if(getActivity() == null) return;
        NavigationFragment navFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navFragment != null) {
            float edgeThrehold = getResources().getDisplayMetrics().widthPixels / 3.0F;
            navFragment.setEdgeThreshold(edgeThrehold);
        }
    }

    @Override
    public void onHidden() {
    }

    /**
     * Content height is the gallery container height, plus one 40 dp row per started group of
     * three categories, plus 52 dp + 1 px and 90 dp + 1 px per market-info entry. At density 1
     * with a 300 px container, 7 categories (3 rows, 120) and 12 entries (53 + 12*91 = 1145) the
     * total is 1565; an 800 px view gives a bottom bound of 765, and the top bound is always 0.
     */
    public void updateBounceRange() {
        // 更新顶部裁剪范围
        if(getActivity() == null) return;
        int maxScrollHeight = galleryContainer.getLayoutParams().height;
        if(categoryList != null && categoryList.size() > 0) {
            maxScrollHeight += ((categoryList.size() % 3 != 0)? categoryList.size() / 3 + 1: categoryList.size() / 3) * DisplayUtils.dpToPx(getActivity(), 40);
        }
        if(marketInfoList != null && marketInfoList.size() > 0) {
            maxScrollHeight += DisplayUtils.dpToPx(getActivity(), 52) + 1;
            maxScrollHeight += marketInfoList.size() * (DisplayUtils.dpToPx(getActivity(), 90) + 1);
        }

        ((BounceHost)tableRecyclerView.getLayoutManager()).setBounds(0, 0, 0, Math.max(0, maxScrollHeight - tableRecyclerView.getHeight()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: bindViews reads the type used by the requests, and setupGallery assigns
        // galleryContainer and galleryAdapter before setupRecyclerViews hands the container to the
        // header and starts the gallery request.
        super.onActivityCreated(savedInstanceState);

        // 绑定View
        bindViews();

        // 绑定画廊
        setupGallery();

        // 绑定UI事件
        setupRecyclerViews();
    }

    @Override
    public void onClick(View view) {
        // The back button pops the navigation stack when the navigation fragment is found.
        if(view.getId() == R.id.btn_back) {
            NavigationFragment navFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navFragment != null) {
                navFragment.popBack(true);
            }
        }
        else if(view.getId() == R.id.tv_common_action_footer) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; views are looked up later in onActivityCreated, once getView returns this
        // layout.
        return inflater.inflate(R.layout.marketinfo_table_show, container, false);
    }
}
