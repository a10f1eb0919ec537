/*
 * Lists a product's ratings in pages driven by the adapter's endless scrolling. Each time the list
 * needs more, the adapter calls onLoadMore. loadRates then asks api/SaleProduct/GetRates for up to
 * one page size of ratings, excluding the ids of those already loaded, and the reply is appended
 * through onLoadMoreComplete. The product comes from the "product" argument as a serialized JSON
 * object.
 */
package com.ixmenia.saleproduct.rate;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ratings tab of ProductDetailFragment2: the product's ratings, 20 at a time, the next page
 * appended as the list reaches its end.
 */
public class SaleProductRateFragment extends Fragment implements FlexibleAdapter.FlexibleAdapterListener {
    /**
     * Read from the arguments; only its id is used, to choose whose ratings are fetched.
     */
    private JSONObject product;

    public RecyclerView recyclerView;
    public FlexibleAdapter<FlexibleItem> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saleproduct_rate_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        product = (JSONObject) getArguments().getSerializable("product");

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty; every row arrives through onLoadMoreComplete.
        adapter = new FlexibleAdapter<>(null);
        recyclerView.setAdapter(adapter);
        // The first page is loaded by the endless listener as soon as the list is shown.
        adapter.setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setLoadingMoreAtStartUp(true);
    }

    @Override
    public void onLoadMore() {
        loadRates();
    }

    /**
     * The ratings already shown are excluded, and the page is appended.
     */
    private void loadRates() {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        // With no network or no product, the load is completed with an empty list, so the
        // adapter's pending load ends.
        if (!NetworkUtil.isNetworkAvailable(getActivity()) || product == null) {
            adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
            return;
        }

        String excludeIds = "";
        // Every loaded rating row contributes its id; the load-more row and any other item are
        // skipped.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FlexibleItem item = adapter.getItem(i);
            if (item instanceof SaleProductRateItem)
                excludeIds += String.format("%d,", ((SaleProductRateItem) item).rateData.getIntValue("id"));
        }
        // For ids 5 and 9 the loop builds "5,9," and the trailing comma is cut to give "5,9"; with
        // nothing loaded yet the server is sent "0".
        excludeIds = excludeIds.length() > 0 ? excludeIds.substring(0, excludeIds.length() - 1) : "0";

        HttpTask task = new HttpTask() {
            @Override
            protected void onPostExecute(HttpTask.HttpResponse response) {
                // A reply arriving after the fragment has left its activity is dropped.
                if (getActivity() == null) return;

                List<FlexibleItem> items = new ArrayList<>();
                // A missing or empty body, or a parse giving null, completes the load with no
                // items.
                if (response != null && response.body != null && response.body.length() > 0) {
                    JSONArray array = JSON.parseArray(response.body);
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++)
                            items.add(new SaleProductRateItem(array.getJSONObject(i)));
                    }
                }
                adapter.onLoadMoreComplete(items);
            }
        };

        DeviceToken deviceToken = DeviceToken.load();
        HashMap<String, String> params = new HashMap<String, String>();
        // The id is read as an int and widened to long for the text.
        params.put("product_id", Long.toString(product.getIntValue("id")));
        // Each request asks for the adapter's page size, 20 as set above.
        params.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
        params.put("exclude_ids", excludeIds);
        params.put("device_type", "1");
        params.put("device_token", deviceToken == null ? "" : deviceToken.deviceToken);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(application.getApiBaseUrl() + "api/SaleProduct/GetRates", params)
                .setUserAgent(DeviceInfo.describeDevice());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
