/*
 * Renders one market-info sheet as a grid. The item starts with only a loading header, fetches the
 * latest sheet for its category over HTTP on first bind, and stores the parsed cells and per-row
 * heights in its public fields. The nested view holder owns an inner FlexibleAdapter fed by
 * buildItems, so a later bind or a finished download just rebuilds that list: one full-width time
 * header, then one cell item per stored cell. The computed total height goes to the owning
 * fragment, which is held weakly, so the outer list can size this row.
 */
package com.ixmenia.marketinfo;

import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketInfoTableItem extends FlexibleItem {
    /**
     * Category data from the caller. Its "id" selects the sheet to request, and the response
     * writes "time_title" into it for the header.
     */
    public JSONObject info;
    /**
     * Parsed sheet text, with one list of strings per non-empty sheet row. It stays null until a
     * download succeeds.
     */
    public List<List<String>> rows;
    /**
     * Holds one measured height in pixels per sheet row, the height of the tallest cell in that
     * row. A row with no cells still gets an entry of 0, so this list can be longer than rows.
     */
    public List<Integer> columnWidths;
    /**
     * Header height plus the sum of the row heights, in pixels.
     */
    public int totalHeight;

    /**
     * Held weakly so a pending request does not keep a closed fragment alive. The response is
     * dropped once the fragment is gone.
     */
    private WeakReference<MarketinfoTableFragment> fragmentRef;

    public static class MarketInfoTableViewHolder extends FlexibleViewHolder {
        public RecyclerView tableView;
        public FlexibleAdapter<FlexibleItem> tableAdapter;

        public MarketInfoTableViewHolder(MarketInfoTableItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // The item layout's root view is itself the RecyclerView, so this cast relies on that
            // layout.
            this.tableView = (RecyclerView) this.itemView;

            SimpleItemAnimator animator = (SimpleItemAnimator) this.tableView.getItemAnimator();
            // Turning off change animations stops the cells from crossfading each time
            // updateDataSet replaces them.
            animator.setSupportsChangeAnimations(false);

            // The first list comes from the item that created this holder. Before any download,
            // that list is just the loading header.
            this.tableAdapter = new FlexibleAdapter<FlexibleItem>(item.buildItems());
            this.tableView.setAdapter(this.tableAdapter);

            BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(this.tableView, 10);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The span count 10 must match the layout manager above. Each item chooses its
                    // own width, and the header asks for all 10 spans.
                    return MarketInfoTableViewHolder.this.tableAdapter.getItem(position).getSpanSize(10, position);
                }
            });
        }
    }

    public MarketInfoTableItem(JSONObject info, MarketinfoTableFragment fragment) {
        this.rows = null;
        this.columnWidths = null;
        this.totalHeight = 0;

        this.info = info;
        this.fragmentRef = new WeakReference<MarketinfoTableFragment>(fragment);

        // The starting height covers only the 30 dp header, the same base the response handler
        // begins from. The fragment must already be attached, because its activity supplies the
        // context.
        this.totalHeight = DisplayUtils.dpToPx(fragment.getActivity(), 30);
    }

    @Override
    public int getLayoutId() {
        return R.layout.marketinfo_tableshow_header_item;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, final List payloads) {
        this.bindViewHolder(adapter, (MarketInfoTableViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(final FlexibleAdapter adapter, final MarketInfoTableViewHolder holder, final int position, final List payloads) {
        // Downloaded rows are reused. Only an item without rows sends a request, so each bind
        // without data may send another request until one succeeds.
        if ( this.rows != null && this.rows.size() > 0 ) {
            holder.tableAdapter.updateDataSet(this.buildItems());
        }
        else {
            // request the data
            MyApplication application = (MyApplication) holder.itemView.getContext().getApplicationContext();
            // Without a network the holder keeps whatever items it was built with.
            if ( NetworkUtil.isNetworkAvailable(holder.itemView.getContext()) == false ) {
                return;
            }

            // Weak references let the callback notice that the holder or the item was discarded
            // before the reply arrived.
            final WeakReference<MarketInfoTableViewHolder> viewHolderRef = new WeakReference<>(holder);
            final WeakReference<MarketInfoTableItem> itemRef = new WeakReference<>(this);

            DeviceToken deviceToken = DeviceToken.load();
            // When no token is stored, an empty string is sent.
            String dToken = deviceToken == null ? "" : deviceToken.deviceToken;

            HttpTask task = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    // AsyncTask runs onPostExecute on the main thread, so the view updates below
                    // happen there.
                    onResponse(result);
                }

                protected void onResponse(HttpResponse response) {
                    // Returns early if the item, the fragment or its activity is gone, because the
                    // activity supplies the context for every measurement below.
                    if ( itemRef.get() == null || fragmentRef.get() == null || fragmentRef.get().getActivity() == null ) {
                        return;
                    }

                    if ( response.body != null && response.body.length() > 0 ) {
                        JSONObject data = JSON.parseObject(response.body);
                        if ( data != null  && data.size() > 0 ) {
                            MyApplication application = (MyApplication) fragmentRef.get().getActivity().getApplicationContext();
                            DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();

                            int classId = data.getIntValue("class_id");
                            int articleId = data.getIntValue("id");
                            String className = data.getString("class_name");
                            String classIds = data.getString("full_class_ids");
                            String classPath = data.getString("full_class_name");

                            // Passes the class and article fields of the reply to the application
                            // before the sheet is parsed.
                            application.createMembershipAction("", 1, 1, classId, articleId, 0, 0, className, classIds, classPath, null);

                            info.put("time_title", data.getString("create_date"));

                            JSONArray items = null;
                            // The sheet arrives as a JSON string nested inside the reply, so it is
                            // parsed a second time into an array of rows.
                            String tableString = JsonUtils.getString(data, "sheet", "");
                            if ( tableString != null && tableString.length() > 0 ) {
                                items = JSON.parseArray(tableString);
                            }
                            if ( items != null && items.size() > 0 ) {
                                rows = new ArrayList<List<String>>(items.size());
                                columnWidths = new ArrayList<Integer>(items.size());

                                // Cell widths are capped as a share of the screen: 30% for the
                                // first two columns and 20% for the rest. On a 1080 px wide screen
                                // that gives 324 px and 216 px.
                                int titleMaxColumnWidth = (int) (displayMetrics.widthPixels * 0.3);
                                int valueMaxColumnWidth = (int) (displayMetrics.widthPixels * 0.2);
                                for ( int row = 0; row < items.size(); ++row ) {
                                    // Placeholder for this row, raised below to the height of its
                                    // tallest cell.
                                    columnWidths.add(0);

                                    JSONArray cellItems = items.getJSONArray(row);
                                    if ( cellItems != null && cellItems.size() > 0 ) {
                                        List<String> cells = new ArrayList<String>(cellItems.size());
                                        for ( int col = 0; col < cellItems.size(); ++col ) {
                                            String cellText = cellItems.getString(col);
                                            // In the fourth column, full-width minus and plus
                                            // signs are replaced with ASCII ones.
                                            if ( col == 3 ) {
                                                cellText = cellText.replace("－", "-").replace("＋", "+");
                                            }
                                            cells.add(cellText);

                                            int textSize;
                                            // The first row is measured at 14 sp and the other
                                            // rows at 13 sp.
                                            if ( row == 0 ) {
                                                textSize = DisplayUtils.spToPx(application, 14);
                                            }
                                            else {
                                                textSize = DisplayUtils.spToPx(application, 13);
                                            }

                                            // calculate the height
                                            int cellMaxColumn = col < 2 ? titleMaxColumnWidth : valueMaxColumnWidth;

                                            // Text gets the column width less 8 dp, and the cell
                                            // height adds 16 dp to the text height. At density 3 a
                                            // title cell allows 324 - 24 = 300 px of text, and 40
                                            // px of text gives a 40 + 48 = 88 px cell.
                                            int textCellWidth = cellMaxColumn - DisplayUtils.dpToPx(application, 8);
                                            int textHeight = DisplayUtils.measureTextHeight(cellText, textSize, textCellWidth, 0);

                                            int cellHeight = textHeight + DisplayUtils.dpToPx(application, 4 + 12);
                                            if ( cellHeight > columnWidths.get(row) ) {
                                                columnWidths.set(row, cellHeight);
                                            }
                                        }

                                        rows.add(cells);
                                    }
                                }

                                // Recomputed from the 30 dp base so that a repeated download does
                                // not add to an old total. With rows of 88 and 70 px at density 3,
                                // the total is 90 + 88 + 70 = 248.
                                totalHeight = DisplayUtils.dpToPx(application, 30);
                                if ( info != null && columnWidths != null && columnWidths.size() > 0 ) {
                                    for (int i = 0; i < columnWidths.size(); ++i) {
                                        totalHeight += columnWidths.get(i);
                                    }
                                }

                                // Reports the new height for this adapter position to the fragment
                                // so the outer row can be resized.
                                itemRef.get().fragmentRef.get().updateGalleryHeight(position, totalHeight);

                                // refresh the layouts
                                if ( viewHolderRef.get() != null ) {
                                    // Only a holder that is still reachable gets its inner list
                                    // rebuilt from the new rows.
                                    viewHolderRef.get().tableAdapter.updateDataSet(buildItems());
                                }
                            }
                        }
                    }
                }
            };

            String urlBase = application.getApiBaseUrl();
            String uri = urlBase + "api/MarketInfo/GetLatestMarketInfo";
            Map<String, String> params = new HashMap<String, String>();
            try {
                // A failure while building the parameters is only printed. The request is still
                // sent with whatever parameters were set before the failure.
                params.put("member_id", Long.toString(application.member.memberId));
                params.put("category_id", Integer.toString(this.info.getIntValue("id")));
                params.put("device_type", "1");
                params.put("device_token", dToken);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(uri, params).setUserAgent(DeviceInfo.describeDevice());
            // Uses the shared thread pool, so several tables can download in parallel instead of
            // queuing on AsyncTask's serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    public MarketInfoTableViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new MarketInfoTableViewHolder(this, view, adapter);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return this.newViewHolder(view, adapter);
    }

    public List<FlexibleItem> buildItems() {
        String timeString = this.info.getString("time_title");

        List<FlexibleItem> items = new ArrayList<FlexibleItem>();
        // The header always comes first and receives the row count, which it uses to choose
        // between the loading text and the update time.
        items.add(new UpdateTimeHeaderItem(timeString, this.rows == null ? 0 : this.rows.size()));

        if ( this.rows != null && this.rows.size() > 0 ) {
            for ( int row = 0; row < this.rows.size(); ++row ) {
                List<String> cells = this.rows.get(row);
                for ( int col = 0; col < cells.size(); ++col ) {
                    // Each cell item receives only this table item, not its text or position. One
                    // item is added per stored cell, so item order follows row first, then column.
                    TableShowCollectionItem cellItem = new TableShowCollectionItem(this);
                    items.add(cellItem);
                }
            }
        }

        return items;
    }
}
