/*
 * A settings screen that lists five SettingItem rows under one transparent 20dp section header. It
 * keeps the byte size of the app's cache folders in cacheSize for the clear-cache row.
 * onActivityCreated binds the views, builds the list and starts a background size task; that task
 * writes cacheSize and refreshes position 2 when done. clearCache shows a loading dialog, deletes
 * the folders in the background, then sums their sizes again, and the dialog closes when that
 * second sum posts back.
 */
package com.ixmenia.system;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MainActivity;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends Fragment implements View.OnClickListener {

    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;

    @BindView(R.id.btn_back)
    public Button btnBack;

    /**
     * Total bytes across all cache folders. It is written only on the main thread: in
     * calculateCacheSize and when a size task posts back.
     */
    public long cacheSize = 0;
    /**
     * The newest size task, kept so that a new count can cancel one that is still running.
     */
    private CacheSizeTask sizeTask;

    private void setupRecyclerView() {
        RelativeLayout rlMainHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);

        // 为状态栏高度加高标题栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams lp = rlMainHeader.getLayoutParams();
            lp.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlMainHeader.setLayoutParams(lp);
        }

        btnBack.setOnClickListener(this);

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        // Items are created once here, so their positions stay fixed, which the position-based
        // bind and click code in SettingItem depends on.
        adapter = new FlexibleAdapter<FlexibleItem>(createItems());

        mRecyclerView.setAdapter(adapter);
        // Fixed size for recyclerView
        mRecyclerView.setHasFixedSize(true);
        // 添加分割线
        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_value_right, 0, 1, 0, 0)
                .withDivider(R.drawable.v4_recyclerview_spliter)
                .withEdge(true);
        // Dividers are registered only for rows using the common_item_value_right layout, which
        // every SettingItem row uses.
        mRecyclerView.addItemDecoration(builder);

        adapter.setDisplayHeadersAtStartUp(true);

        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(mRecyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is the value returned when no offset is given. The vertical
                // case also returns it when the getItemCount() check fails.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // Gives the scroll distance in pixels from the top, built from fixed sizes: a 20dp
                // header at position 0, then 48dp rows each plus 1px. If 20dp is 40px and 48dp is
                // 96px, and first visible position 3 has its top at -10px, the result is 2*97 + 40
                // + 10 = 244. When the header is the first visible view, the distance is just how
                // far its top sits above the list.
                if (layoutManager.getItemCount() > 0) {
                    int cur = layoutManager.findFirstVisibleItemPosition();
                    View view = null;

                    if (cur != -1) {
                        view = layoutManager.findViewByPosition(cur);
                    }

                    int top = layoutManager.getDecoratedTop(view);

                    float itemTop = DisplayUtils.dpToPx(getActivity(), 20.0F);
                    int itemHeight = DisplayUtils.dpToPx(getActivity(), 48.0F) + 1;

                    if (cur == 0) {
                        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 9.6
                        // gives 10.
                        return (int) (-top + 0.5f);
                    }

                    int index = cur - 1;

                    return (int) (index * itemHeight + itemTop - top + 0.5f);
                }

                return Integer.MIN_VALUE;
            }
        });
        ((BounceLinearLayoutManager)mRecyclerView.getLayoutManager()).setBounds(0, 0, 0, 0);
    }

    /**
     * 获取此app所用的各个缓存目录
     */
    private List<String> getCacheDirs() {
        // Only folders that exist are listed, external first and then internal, so the list may be
        // empty; in that case the tasks find nothing to size or delete.
        List<String> result = new ArrayList<String>();

        final MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();

        File extCacheDir = myApplication.getExternalCacheDir();

        if (null != extCacheDir && extCacheDir.exists()) {
            result.add(extCacheDir.getAbsolutePath());
        }

        File cacheDir = myApplication.getCacheDir();

        if (null != cacheDir && cacheDir.exists()) {
            result.add(cacheDir.getAbsolutePath());
        }

        return result;
    }

    private void calculateCacheSize() {
        // Reset before the task sums each folder's size in the background.
        // Row 2 reads it once the task posts back.
        cacheSize = 0; // reset.
        // cancel(false) lets a running count finish its loop, but AsyncTask then skips its
        // onPostExecute, so an older count cannot overwrite cacheSize after a newer one.
        if (null != sizeTask) sizeTask.cancel(false);
        sizeTask = new CacheSizeTask();
        sizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new List[]{getCacheDirs()});
    }

    private List<FlexibleItem> createItems() {
        List<FlexibleItem> result = new ArrayList<FlexibleItem>();

        // One header object is shared by all five rows, so they form a single section below a 20dp
        // transparent header with empty texts.
        int headerHeight = DisplayUtils.dpToPx(getActivity(), 20.0F);
        CommonSectionHeaderItem header = new CommonSectionHeaderItem("", "", headerHeight,
                ContextCompat.getColor(getActivity(), android.R.color.transparent));

        for (int index=0;index < 5;index++) {
            result.add(new SettingItem(this, header));
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.sys_setting, container, false);
    }

    public void clearCache() {
        // The dialog stays up until the size task started after deletion posts back and dismisses
        // it.
        LoadingDialogFragment.showLoading(getActivity());

        new ClearCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new List[]{getCacheDirs()});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be bound before setupRecyclerView, which sets a listener on btnBack. The
        // adapter must exist before the size task posts back to it.
        ButterKnife.bind(this, getView());
        setupRecyclerView();

        calculateCacheSize();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();

        switch (v.getId()) {
            case R.id.btn_back:
	            if (null != getActivity()) {
		            NavigationFragment navFragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);

		            if (null != navFragment) navFragment.popBack(true);
		        }

	            break;
        }
    }

    private class CacheSizeTask extends AsyncTask {

        /**
         * Accumulates across folders; it starts at 0 because each count uses a new task.
         */
        private long size = 0;

        /**
         * Returns 1 when a list was given (even an empty one, leaving size 0) and 0 otherwise. The
         * size itself goes into cacheSize when the task posts back.
         */
        protected Integer calculateSizes(List... params) {
            Integer result = 0;

            if (null != params && params.length > 0) {
                List<String> dirs = params[0];
                for (String str : dirs) {
                    size += com.solbetec.util.FileUtils.getFolderSize(new File(str));
                }
                result = 1;
            }

            return result;
        }

        protected void onSizeCalculated(Integer result) {
            // Dismisses the dialog that clearCache left open; after a plain count, none is
            // showing.
            if (LoadingDialogFragment.isLoadingShowing(getActivity()))
                LoadingDialogFragment.dismissLoading(getActivity());
            cacheSize = size;
            // Position 2 is the clear-cache row, whose bind reads cacheSize.
            adapter.notifyItemChanged(2);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return calculateSizes((List[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSizeCalculated((Integer) o);
        }
    }

    private class ClearCacheTask extends AsyncTask {

        /**
         * Deletes each listed folder, or clears WebView cookies when no list is passed at all.
         * Returns true only when a list was given.
         */
        protected Boolean clearCacheDirs(List... params) {
            Boolean result = false;

            if (null != params && params.length > 0) {
                List<String> dirs = params[0];
                for (String str : dirs) {
                    com.solbetec.util.FileUtils.deleteFile(
                            new File(str));
                }
                result = true;
            } else {
                // 没有目录参数时清除cookie
                CookieManager cm = CookieManager.getInstance();
                // Before API 21, removeAllCookie is used together with a CookieSyncManager sync.
                // From API 21, removeAllCookies runs asynchronously and its callback is left
                // empty.
                if (Build.VERSION.SDK_INT < 21) {
                    cm.removeAllCookie();
                    CookieSyncManager.createInstance(getActivity());
                    CookieSyncManager.getInstance().sync();
                } else {
                    cm.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {

                        }
                    });
                }
            }

            return result;
        }

        protected void onCacheCleared(Boolean b) {
            // Skipped when the fragment is detached, since recounting needs the activity to find
            // the cache folders.
            if (null == getActivity()) return;
            calculateCacheSize();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return clearCacheDirs((List[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCacheCleared((Boolean) o);
        }
    }
}
