/*
 * Shows the comments for one market-info record in a bouncing RecyclerView, with a pull-to-refresh
 * header at position 0 and a load-more footer at the end. setupRecyclerView runs from
 * onActivityCreated, reads the record from the arguments, wires the adapter and a
 * BounceLinearLayoutManager, and scrolls the header out of sight after the first layout. A pull
 * that reaches index 3 calls loadComments(true) to replace the list, while the adapter's
 * endless-scroll callback calls loadComments(false) to append. Each request carries its flag in a
 * Bundle that the response reads back, and adapter changes are followed by adjustBounceOffset,
 * which recomputes the scroll bounds from measured item heights.
 */
package com.ixmenia.marketinfo;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketinfoRateFragment extends Fragment implements FlexibleAdapter.OnLoadMoreListener, IndexListener {
    // 自定义变量
    private JSONObject marketinfo;

    // Widgets
    public RecyclerView rateRecyclerView;
    public FlexibleAdapter<FlexibleItem> rateAdapter;
    /**
     * Scrollable header at adapter position 0; onIndexChanged feeds it pull states, and each
     * finished or abandoned refresh resets it with updateState(4, 0).
     */
    public OverscrollToRefreshItem refreshItem;

    /**
     * Flag true replaces the list with the newest comments, false asks for the next page while
     * excluding the ids already shown; both paths end in an adapter update followed by
     * adjustBounceOffset.
     */
    private void loadComments(boolean flag) {
        // 获取页面运行的上下文对象
        final MyApplication application = (MyApplication)getActivity().getApplicationContext();
        // 检查网络连接
        if(!NetworkUtil.isNetworkAvailable(getActivity())) {
            // Posted, so it runs after the pull or load-more callback that called this.
            rateRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Offline, the pending gesture is still finished: a refresh releases the
                    // bounce and resets the header, a load-more receives an empty result and the
                    // bounds are recomputed.
                    if(flag) {
                        ((BounceLinearLayoutManager)rateRecyclerView.getLayoutManager()).releaseBounce(2);
                        refreshItem.updateState(4, 0);
                    } else {
                        rateAdapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
                        adjustBounceOffset();
                    }
                }
            });
            return;
        }

        // 收集已加载评论的ID(加载更多时排除)
        String exclude_ids = "";
        // A refresh sends "0". For load-more the loop skips position 0, the refresh header, and
        // the last position; with header, items with ids 5 and 9, and footer the count is 4, i
        // runs 1..2 and the string becomes "5,9," before trimming.
        if(flag) {
            exclude_ids = "0";
        } else {
            for(int i = 1; i < rateAdapter.getItemCount() - 1; i++) {
                FlexibleItem item = rateAdapter.getItem(i);
                if(item instanceof MarketinfoRateItem) {
                    exclude_ids += String.format("%d,", ((MarketinfoRateItem) item).data.getIntValue("id"));
                }
            }
            // Drops the trailing comma; when no rate item was found the parameter falls back to
            // "0", so it is never empty.
            if(exclude_ids.length() > 0) exclude_ids = exclude_ids.substring(0, exclude_ids.length() - 1);
            else exclude_ids = "0";
        }

        // 获取设备令牌
        DeviceToken deviceToken = DeviceToken.load();
        // A missing stored token is sent as an empty string.
        String deviceTokenValue = (deviceToken == null)? "": deviceToken.deviceToken;

        // 创建异步请求任务
        final HttpTask asyncTask = new HttpTask() {
            // Called from onPostExecute, so it runs on the main thread; a detached fragment
            // returns before touching any view.
            protected void onResponse(HttpResponse result) {
                // 检查Android活动
                if(getActivity() == null) return;

                // 获取查询标志
                boolean flag = result.headers.getBoolean("flag");

                // 处理返回结果
                final List<FlexibleItem> items = new ArrayList<>();
                // A null or empty body, or an empty array, leaves items empty.
                if(result.body != null && result.body.length() > 0) {
                    JSONArray array = JSON.parseArray(result.body);
                    if(array != null && array.size() > 0) {
                        for(int i = 0; i < array.size(); i++) {
                            JSONObject rateObj = array.getJSONObject(i);
                            items.add(new MarketinfoRateItem(rateObj));
                        }
                    }
                }

                // 刷新/更新
                if(flag) {
                    ((BounceLinearLayoutManager)rateRecyclerView.getLayoutManager()).releaseBounce(2);
                    refreshItem.updateState(4, 0);
                    // The header is reset at once, but data is replaced only when the refresh
                    // returned something, after 300 ms; an empty refresh keeps the old list.
                    if(items != null && items.size() > 0) {
                        rateRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rateAdapter.updateDataSet(items);

                                // 更新底部的反弹范围
                                adjustBounceOffset();
                            }
                        }, 300);
                    }
                } else {
                    // Load-more is completed on every response, including an empty one, after the
                    // same 300 ms delay.
                    rateRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rateAdapter.onLoadMoreComplete(items);

                            // 更新底部的反弹范围
                            adjustBounceOffset();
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
        String url = application.getApiBaseUrl() + "api/MarketInfo/GetMarketInfoComments";

        HashMap<String, String> params = new HashMap<>();
        try {
            // The record id is read as an int and sent as a decimal string; request_count follows
            // the endless page size of 20 set in setupRecyclerView.
            params.put("marketinfo_id", Long.toString(marketinfo.getIntValue("id")));
            params.put("request_count", Integer.toString(rateAdapter.getEndlessPageSize()));
            params.put("exclude_ids", exclude_ids);
            params.put("device_type", "1");
            params.put("device_token", deviceTokenValue);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Only the flag travels through args; onResponse reads it back rather than capturing the
        // outer parameter.
        Bundle args = new Bundle();
        args.putBoolean("flag", flag);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params, args).setUserAgent(DeviceInfo.describeDevice());
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so a
        // refresh and a load-more can be in flight together.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Needs the inflated view, so it is called from onActivityCreated; when the argument is
     * neither a HashMap nor a JSONObject it shows a toast, finishes the activity and builds
     * nothing.
     */
    private void setupRecyclerView() {
        // 读取传入的行情数据
        Serializable serializable = getArguments().getSerializable("marketinfo");
        if(serializable != null) {
            if(serializable instanceof HashMap) {
                marketinfo = new JSONObject((HashMap) serializable);
            } else if(serializable instanceof JSONObject) {
                marketinfo = (JSONObject) serializable;
            }
        }
        if(marketinfo == null) {
            Toast.makeText(getActivity(), "\u6570\u636e\u4e22\u5931\uff01", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        // 获取RecyclerView视图
        rateRecyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);

        // 创建Adapter并绑定数据
        rateAdapter = new FlexibleAdapter<>(null);
        rateRecyclerView.setAdapter(rateAdapter);

        // 固定尺寸
        rateRecyclerView.setHasFixedSize(true);

        // 添加分割线
        DividerBuilder builder = new DividerBuilder(getActivity())
            .addItemViewType(R.layout.marketinfo_rate_item, 0, DisplayUtils.dpToPx(getActivity(), 8), 0, 0).withEdge(false);
        rateRecyclerView.addItemDecoration(builder);

        // 禁用变化动画
        ((SimpleItemAnimator)rateRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // 创建可回弹的布局管理器
        int refreshHeight = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(rateRecyclerView);
        // Registers this fragment to receive the index changes handled in onIndexChanged;
        // refreshHeight is the same 60 dp given to the header item.
        layoutManager.setBounceCallback(this, 0, refreshHeight, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {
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
                        int top = layoutManager.getDecoratedTop(view);
                        int hiddenTop = DisplayUtils.dpToPx(getActivity(), 60);
                        if(position == 0) {
                            offset = -top;
                        } else {
                            offset = hiddenTop - top;
                            for(int i = 1; i < position; i++) {
                                if(!(rateAdapter.getItem(i) instanceof MarketinfoRateItem)) continue;
                                MarketinfoRateItem item = (MarketinfoRateItem)rateAdapter.getItem(i);
                                int measuredHeight = item.measureHeight(getActivity());

                                offset += measuredHeight;
                                if(i > 1) offset += DisplayUtils.dpToPx(getActivity(), 8);
                            }
                        }
                    }
                }
                return offset;
            }
        });

        // 调整视图高度
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // The list is sized to the screen height minus 64 dp rather than its layout value.
        rateRecyclerView.getLayoutParams().height = metrics.heightPixels - DisplayUtils.dpToPx(getActivity(),64 );
        rateRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the bounds and initial scroll are applied only on the first
                // layout pass.
                rateRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 更新底部的反弹范围
                adjustBounceOffset();

                // 将顶部的Header隐藏起来
                int hiddenTop = DisplayUtils.dpToPx(getActivity(), 60);
                // Scrolls the 60 dp refresh header out of view so the list starts at the first
                // comment.
                rateRecyclerView.scrollBy(0, hiddenTop);
            }
        });

        // 刷新/加载更多
        refreshItem = new OverscrollToRefreshItem(refreshHeight);
        rateAdapter.addScrollableHeader(refreshItem);
        rateAdapter.setDisplayHeadersAtStartUp(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setLoadingMoreAtStartUp(false);
    }

    /**
     * Estimates content height as the 60 dp header plus 40 dp plus measured rate item heights plus
     * 8 dp per divider, counted as itemCount minus 3, the gaps between items when header and
     * footer are present. With 4 items of 100 px at density 1: 100+400+24 = 524. Available height
     * is the view height less 44 dp, so a 600 px view gives 556.
     */
    private void adjustBounceOffset() {
        if(getActivity() == null) return;

        // 计算内容高度
        int maxItemCount = 3;
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);
        int pagerHeight = DisplayUtils.dpToPx(getActivity(), 40);
        int totalHeight = headerHeight + pagerHeight;
        if(rateAdapter.getItemCount() > maxItemCount - 1) {
            if(rateAdapter.getItemCount() > maxItemCount) {
                totalHeight += (rateAdapter.getItemCount() - maxItemCount) * DisplayUtils.dpToPx(getActivity(), 8);
            }
            for(int i = 1; i < rateAdapter.getItemCount() - 1; i++) {
                if(!(rateAdapter.getItem(i) instanceof MarketinfoRateItem)) continue;
                MarketinfoRateItem item = (MarketinfoRateItem)rateAdapter.getItem(i);
                totalHeight = totalHeight + item.measureHeight(getActivity());
            }
        }

        // 底部预留高度
        int otherHeight = DisplayUtils.dpToPx(getActivity(),44);
        int availableHeight = rateRecyclerView.getHeight() - otherHeight;

        // 恢复偏移并裁剪Header
        BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)rateRecyclerView.getLayoutManager();
        // When bounce index 2 is in state 3 the top bound is 0 so the header may stay visible;
        // otherwise the top bound is the header height and the bottom bound never falls below it,
        // so the example above yields max(60, 524-556) = 60.
        if(layoutManager.getBounceState(2) == 3) {
            layoutManager.setBounds(0, 0, 0, Math.max(0, totalHeight - availableHeight));
        } else {
            layoutManager.setBounds(0, headerHeight, 0, Math.max(headerHeight, totalHeight - availableHeight));
        }
    }

    @Override
    public void onLoadMore() {
        loadComments(false);
    }

    /**
     * Index 3 triggers a refresh for any whichIndex, while the header only follows changes
     * reported for index 2.
     */
    @Override
    public void onIndexChanged(int whichIndex, int newIndex, int offset) {
        // 刷新数据
        if(newIndex == 3)
            loadComments(true);
        // 更新Header
        if(whichIndex == 2)
            refreshItem.updateState(newIndex, offset);
    }

    /**
     * setupRecyclerView calls getView, so it runs here, after onCreateView has inflated the
     * layout.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // 绑定UI事件
        setupRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.marketinfo_rate_fragment, container, false);
    }
}
