/*
 * Shows the full detail of one market info in a bouncing vertical list. The entry starts from the
 * fragment argument. The adapter always holds the basic item at position 0, and buildDetailItems
 * places label, image, video, curve and table items after it. refreshDetail then fetches the
 * latest detail, rebinds the basic item and rebuilds those items. fetchRelatedMarketInfos appends
 * a section header and related entries at the end. Both fetches and every rebuild finish with
 * updateBounceLimit, which sums estimated item heights to set how far the list may scroll. The
 * image helpers number image items in the same order, so the viewer's index matches getImageIndex.
 */
package com.ixmenia.marketinfo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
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
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.ImageItem;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MarketInfoDetailFragment extends Fragment {

    public RecyclerView recyclerView;
    /**
     * Replaced by each successful refresh; buildDetailItems removes its "curve" and "sheet" keys
     * once they have been turned into items.
     */
    public JSONObject marketInfo;
    public FlexibleAdapter<FlexibleItem> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketinfo_detail_fragment, container, false);
    }

    /**
     * Returns the first media whose seq_no equals seqNo and whose type is 2 for a video or 1 for
     * an image, wrapped in the matching item. It returns null when medias is null or empty, or
     * nothing matches. For example, seqNo 3 with isVideo false needs an entry with seq_no 3 and
     * type 1.
     */
    private FlexibleItem createDetailItem(int seqNo, boolean isVideo, JSONArray medias) {
        if (medias != null && medias.size() > 0) {
            JSONObject media = null;
            for (int i = 0; i < medias.size(); i++) {
                media = medias.getJSONObject(i);
                int mediaSeqNo = media.getIntValue("seq_no");
                int mediaType = media.getIntValue("type");
                if (mediaSeqNo == seqNo && ((isVideo && mediaType == 2) || (!isVideo && mediaType == 1))) {
                    break;
                } else {
                    // Reset on every miss so that media is non-null after the loop only when a
                    // match broke out of it.
                    media = null;
                }
            }
            if (media != null) {
                return isVideo ? new MarketInfoDetailVideoItem(media) : new MarketInfoDetailImageItem(media, this);
            }
        }
        return null;
    }

    private void initContent() {
        // The argument may arrive as a plain HashMap or a JSONObject. Either way the fragment
        // keeps its own top-level map, so the later key removals do not touch the argument.
        Serializable serializable = getArguments().getSerializable("marketinfo");
        if (serializable != null) {
            if (serializable instanceof HashMap) {
                marketInfo = new JSONObject(new HashMap<String, Object>((HashMap<String, Object>)serializable));
            } else if (serializable instanceof JSONObject){
                marketInfo = ((JSONObject)serializable).clone();
            }
        }
        // Without data the activity is closed and none of the views, adapter or requests below are
        // set up.
        if (marketInfo == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {

            recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            adapter = new FlexibleAdapter<FlexibleItem>(createInitialItems());
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true); //Size of RV will not change

            adapter.setAnimationOnScrolling(true);

            // Custom Divider available
            DividerBuilder myDividerBuilder = new DividerBuilder(getActivity())
                    .addItemViewType(R.layout.common_item_section_header, 0,
                            DisplayUtils.dpToPx(getActivity(), 20.0F), 0, 0)
                    .addItemViewType(R.layout.marketinfo_item, 0, 1, 0, 0)
                    .withEdge(false);
            recyclerView.addItemDecoration(myDividerBuilder);

            // The provider reports the current vertical scroll in pixels. It takes how far the
            // first visible item's decorated top sits above the list and adds estimated heights of
            // all items before it. For example, with first visible position 2, top at -50, and
            // earlier items of 400 and 120, it returns 50 + 400 + 120 = 570. Integer.MIN_VALUE is
            // returned when no item or view is available.
            final BounceLinearLayoutManager lm = new BounceLinearLayoutManager(recyclerView);
            lm.setBounceListener(new OffsetProvider() {
                @Override
                public int getHorizontalOffset() {
                    return Integer.MIN_VALUE;
                }

                @Override
                public int getVerticalOffset() {
                    int offset = Integer.MIN_VALUE;
                    if (lm.getItemCount() > 0) {
                        View lastView = null;
                        int lastPos = lm.findFirstVisibleItemPosition();
                        if (lastPos != -1) {
                            lastView = lm.findViewByPosition(lastPos);
                        }
                        if (lastView != null) {
                            offset = -lm.getDecoratedTop(lastView);
                            // The same per-type estimates are used in updateBounceLimit. A new
                            // item type needs a branch in both places, or the offset and the bound
                            // disagree.
                            for (int i=0;i<lastPos;i++) {
                                if (adapter.getItem(i) instanceof MarketInfoDetailBasicItem) {
                                    offset += ((MarketInfoDetailBasicItem)adapter.getItem(i)).getItemHeight(getActivity());
                                } else if (adapter.getItem(i) instanceof MarketInfoDetailCurveItem) {
                                    offset += ((MarketInfoDetailCurveItem)adapter.getItem(i)).getChartHeight(getActivity());
                                } else if (adapter.getItem(i) instanceof MarketInfoDetailImageItem) {
                                    offset += ((MarketInfoDetailImageItem)adapter.getItem(i)).getItemHeight(getActivity());
                                } else if (adapter.getItem(i) instanceof MarketInfoDetailLabelItem) {
                                    offset += ((MarketInfoDetailLabelItem)adapter.getItem(i)).getItemHeight(getActivity());
                                } else if (adapter.getItem(i) instanceof MarketInfoDetailTableItem) {
                                    offset += ((MarketInfoDetailTableItem)adapter.getItem(i)).getTotalWidth();
                                } else if (adapter.getItem(i) instanceof MarketInfoDetailVideoItem) {
                                    offset += ((MarketInfoDetailVideoItem)adapter.getItem(i)).getItemHeight(getActivity());
                                } else if (adapter.getItem(i) instanceof CommonSectionHeaderItem) {
                                    // Section headers are counted as a flat 60dp, and related
                                    // items as 90dp plus 1px each.
                                    offset += DisplayUtils.dpToPx(getActivity(), 60.0F);
                                } else if (adapter.getItem(i) instanceof MarketInfoItem) {
                                    offset += DisplayUtils.dpToPx(getActivity(), 90.0F) + 1;
                                }
                            }
                        }
                    }
                    return offset;
                }
            });

            // The recycler has no height until the first layout pass. The listener removes itself,
            // so the bound is computed once with a real height.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            updateBounceLimit();
                        }
                    }
            );

            // Records a view action for this entry through the application, with an empty search
            // text and the class and id taken from marketInfo.
            MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
            int marketInfoClassId = marketInfo.getIntValue("class_id");
            int marketInfoId = marketInfo.getIntValue("id");
            String marketInfoClassName = JsonUtils.getString(marketInfo, "class_name", "");
            String marketInfoSearchText = "";
            String marketInfoFullClassIds = JsonUtils.getString(marketInfo, "full_class_ids", "");
            String marketInfoFullClassName = JsonUtils.getString(marketInfo, "full_class_name", "");
            myApplication.createMembershipAction(marketInfoSearchText, 1, 1, marketInfoClassId, marketInfoId, 0, 0, marketInfoClassName, marketInfoFullClassIds, marketInfoFullClassName, null);

            // Local items come first, from the argument data. The server refresh then replaces
            // them, and the related list is appended after them.
            buildDetailItems();
            refreshDetail();
            fetchRelatedMarketInfos();
        }
    }

    /**
     * Removes the detail items that follow the basic item. The scan starts at 1, so 0 can mean no
     * group found. The first detail index becomes the start, and every detail item is counted. For
     * example, [basic, label, image, label, header, info] removes 3 items from position 1. This
     * relies on the detail items being contiguous, which holds because they are always inserted
     * together at position 1.
     */
    private void groupMediaItems() {
        int groupStart = 0, groupCount = 0;
        for (int i=1;i<adapter.getItemCount();i++) {
            if (adapter.getItem(i) instanceof MarketInfoDetailLabelItem
                    || adapter.getItem(i) instanceof MarketInfoDetailImageItem
                    || adapter.getItem(i) instanceof MarketInfoDetailVideoItem
                    || adapter.getItem(i) instanceof MarketInfoDetailCurveItem
                    || adapter.getItem(i) instanceof MarketInfoDetailTableItem) {
                if (groupStart < 1) {
                    groupStart = i;
                }
                groupCount += 1;
            }
        }
        if (groupStart > 0) {
            adapter.removeRange(groupStart, groupCount);
        }
    }

    /**
     * Splits "content" at markers of the form "<图片N>" for images and "<视频N>" for videos. The text
     * before each marker becomes a label item (possibly empty), followed by the media item with
     * seq_no N if one exists. For example, "abc<图片2>def" gives label "abc", image 2, then label
     * "def". idxPos > 3 requires at least one character between the 3-character prefix and ">". A
     * non-numeric N makes parseInt throw a NumberFormatException. Without ">", only the prefix is
     * skipped.
     */
    private void buildDetailItems() {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        JSONArray medias = marketInfo.getJSONArray("medias");
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();
        String content = JsonUtils.getString(marketInfo, "content", "");
        int findCount = 15;
        int idxImage = -1, idxVideo = -1;
        while (true) {
            while (true) {
                idxImage = content.indexOf("<图片");
                idxVideo = content.indexOf("<视频");
                // When both markers are present, the one nearer the start is handled first. The
                // loop ends only after the text with no markers left has been added as the final
                // label.
                if (idxImage >= 0 || idxVideo >= 0) {
                    if (idxImage < 0) {
                        String label = content.substring(0, idxVideo).trim();
                        items.add(new MarketInfoDetailLabelItem(label));
                        String tmp = content.substring(idxVideo);
                        int idxPos = tmp.indexOf(">");
                        if (idxPos > 3) {
                            int mediaSeqNo = Integer.parseInt(tmp.substring(3, idxPos));
                            FlexibleItem videoItem = createDetailItem(mediaSeqNo, true, medias);
                            if (videoItem != null) {
                                items.add(videoItem);
                            }
                        }
                        tmp = tmp.substring(idxPos < 0 ? 3 : idxPos + 1);
                        content = tmp;
                    } else if (idxVideo < 0) {
                        String label = content.substring(0, idxImage).trim();
                        items.add(new MarketInfoDetailLabelItem(label));
                        String tmp = content.substring(idxImage);
                        int idxPos = tmp.indexOf(">");
                        if (idxPos > 3) {
                            int mediaSeqNo = Integer.parseInt(tmp.substring(3, idxPos));
                            FlexibleItem imageItem = createDetailItem(mediaSeqNo, false, medias);
                            if (imageItem != null) {
                                items.add(imageItem);
                            }
                        }
                        tmp = tmp.substring(idxPos < 0 ? 3 : idxPos + 1);
                        content = tmp;
                    } else if (idxVideo > idxImage) {
                        String label = content.substring(0, idxImage).trim();
                        items.add(new MarketInfoDetailLabelItem(label));
                        String tmp = content.substring(idxImage);
                        int idxPos = tmp.indexOf(">");
                        if (idxPos > 3) {
                            int mediaSeqNo = Integer.parseInt(tmp.substring(3, idxPos));
                            FlexibleItem imageItem = createDetailItem(mediaSeqNo, false, medias);
                            if (imageItem != null) {
                                items.add(imageItem);
                            }
                        }
                        tmp = tmp.substring(idxPos < 0 ? 3 : idxPos + 1);
                        content = tmp;
                    } else {
                        String label = content.substring(0, idxVideo).trim();
                        items.add(new MarketInfoDetailLabelItem(label));
                        String tmp = content.substring(idxVideo);
                        int idxPos = tmp.indexOf(">");
                        if (idxPos > 3) {
                            int mediaSeqNo = Integer.parseInt(tmp.substring(3, idxPos));
                            FlexibleItem videoItem = createDetailItem(mediaSeqNo, true, medias);
                            if (videoItem != null) {
                                items.add(videoItem);
                            }
                        }
                        tmp = tmp.substring(idxPos < 0 ? 3 : idxPos + 1);
                        content = tmp;
                    }
                    if (findCount == 15) {
                        findCount = 8;
                    }
                } else {
                    String label = content.trim();
                    items.add(new MarketInfoDetailLabelItem(label));
                    break;
                }
            }
            if (idxImage < 0 && idxVideo < 0) {
                break;
            }
        }

        String curveContent = JsonUtils.getString(marketInfo, "curve", "");
        JSONArray curvePoints = null;
        // The curve is a JSON array of points. It is only added when non-empty, and the key is
        // then dropped from marketInfo.
        if (curveContent != null && curveContent.length() > 0) {
            curvePoints = JSON.parseArray(curveContent);
        }
        if (curvePoints != null && curvePoints.size() > 0) {
            MarketInfoDetailCurveItem curveItem = new MarketInfoDetailCurveItem(curvePoints);
            items.add(curveItem);
            marketInfo.remove("curve");
        }

        String sheetContent = JsonUtils.getString(marketInfo, "sheet", "");
        JSONArray tableData = null;
        if (sheetContent != null && sheetContent.length() > 0) {
            tableData = JSON.parseArray(sheetContent);
        }
        if (tableData != null && tableData.size() > 0) {
            List<List<String>> listData = new ArrayList<List<String>>(tableData.size());
            List<Integer> listWidth = new ArrayList<Integer>(tableData.size());

            int columnCount = tableData.getJSONArray(0).size();
            // The available width is the screen width less 16dp. It is shared by the columns when
            // there are fewer than 5, otherwise split in quarters. For example, 1032px gives 344px
            // for 3 columns and 258px for 6. The column count comes from the first row only.
            int columnWidth = columnCount < 5 ? (displayMetrics.widthPixels - DisplayUtils.dpToPx(getActivity(), 16.0F)) / columnCount : (displayMetrics.widthPixels - DisplayUtils.dpToPx(getActivity(), 16.0F)) / 4;
            for (int a = 0; a < tableData.size(); a++) {
                listWidth.add(0);
                JSONArray tableRow = tableData.getJSONArray(a);
                if (tableRow != null && tableRow.size() > 0) {
                    List<String> listRow = new ArrayList<String>(tableRow.size());
                    for (int b = 0; b < tableRow.size(); b++) {
                        String cell = tableRow.getString(b);
                        listRow.add(cell);
                        // For each row, listWidth keeps the largest per-cell value plus 16dp. That
                        // value comes from measureTextHeight at 14sp for row 0, 13sp otherwise,
                        // wrapped to the column width less 8dp. For example, cells measuring 40
                        // and 60 with 16dp = 48 give 108. An empty row still adds 0 to listWidth
                        // but nothing to listData.
                        int contentWidth = DisplayUtils.measureTextHeight(cell,
                                DisplayUtils.spToPx(getActivity(), a == 0 ? 14 : 13),
                                columnWidth - DisplayUtils.dpToPx(getActivity(), 8.0F), 0);
                        int cellWidth = DisplayUtils.dpToPx(getActivity(), 16.0F) + contentWidth;
                        if (cellWidth > listWidth.get(a))
                            listWidth.set(a, cellWidth);
                    }
                    listData.add(listRow);
                }
            }
            if (listData != null && listData.size() > 0 && listWidth != null && listWidth.size() > 0) {
                MarketInfoDetailTableItem tableItem = new MarketInfoDetailTableItem(listData, listWidth);
                items.add(tableItem);
            }
            // The sheet key is dropped whenever it parsed to a non-empty array, even if no table
            // item was added.
            marketInfo.remove("sheet");
        }
        // Inserted at position 1, directly after the basic item, after a 300 ms delay, in place of
        // the detail items already there (a refresh may answer before the first build is in). The
        // bounce limit is recomputed once the items are in.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                groupMediaItems();
                adapter.addItems(1, items);
                updateBounceLimit();
            }
        }, 300);
    }

    /**
     * Runs only while a network is available; otherwise no loading dialog is shown and nothing is
     * requested. The response list is appended at the end behind a "相关行情信息" header. An empty or
     * unparsable-as-array body still posts an empty addition.
     */
    private void fetchRelatedMarketInfos() {
        final MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            LoadingDialogFragment.showLoading(getActivity());
            DeviceToken deviceToken = DeviceToken.load();
            final String pushToken = deviceToken == null ? "" : deviceToken.deviceToken;

            HttpTask httpTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    onResponse(result);
                }

                protected void onResponse(HttpTask.HttpResponse response) {
                    // If the fragment has already been detached, the whole response is ignored,
                    // including dismissing the loading dialog.
                    if (getActivity() != null) {
                        LoadingDialogFragment.dismissLoading(getActivity());

                        final List<FlexibleItem> items = new ArrayList<FlexibleItem>();
                        if (response.body != null && response.body.length() > 0) {
                            JSONArray array = JSON.parseArray(response.body);
                            if (array != null && array.size() > 0) {
                                CommonSectionHeaderItem header = new CommonSectionHeaderItem("相关行情信息", "", DisplayUtils.dpToPx(getActivity(), 40.0F), -1);
                                items.add(header);
                                for (int i = 0; i < array.size(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    MarketInfoItem marketInfoItem = new MarketInfoItem(item);
                                    items.add(marketInfoItem);
                                }
                            }
                        }
                        // Uses the same 300 ms delay as buildDetailItems, which was posted
                        // earlier. The position is read when the runnable runs, so the related
                        // items land after the detail items then present.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.addItems(adapter.getItemCount(), items);
                                updateBounceLimit();
                            }
                        }, 300);
                    }
                }
            };
            String requestUrl = myApplication.getApiBaseUrl() + "api/MarketInfo/GetRelatedMarketInfos";
            HashMap<String, String> parameters = new HashMap<String, String>();
            // If any value lookup throws, the exception is printed and the request still goes out
            // with the parameters put so far.
            try {
                parameters.put("member_id", Long.toString(myApplication.member.memberId));
                parameters.put("marketinfo_id", Integer.toString(marketInfo.getIntValue("id")));
                parameters.put("device_type", "1");
                parameters.put("device_token", pushToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            HttpTask.HttpRequest request = (new HttpTask.HttpRequest(requestUrl, parameters)).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * The basic item at position 0 is relied on by updateBounceLimit's cast, by
     * notifyItemChanged(0), and by groupMediaItems starting its scan at 1.
     */
    private List<FlexibleItem> createInitialItems() {
        List<FlexibleItem> items = new ArrayList<FlexibleItem>();

        MarketInfoDetailBasicItem basicItem = new MarketInfoDetailBasicItem(this);
        items.add(basicItem);
        return items;
    }

    /**
     * initContent calls getView, which onCreateView has already provided by this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContent();
    }

    /**
     * Sums the basic item's height and the detail items up to the first section header. If more
     * items follow, it adds 60dp for the header and 90dp + 1px for each remaining item. The bottom
     * bound is the amount this total exceeds the recycler height, never below 0. For example, at
     * density 2, detail items totalling 1500, then a header and 3 entries, give 1500 + 120 + 3 ×
     * 181 = 2163. A 1200px list then gets a bound of 963.
     */
    private void updateBounceLimit() {
        if (getActivity() != null) {
            int totalHeight = 0, totalItem = 0;
            totalHeight += ((MarketInfoDetailBasicItem)adapter.getItem(totalItem)).getItemHeight(getActivity());
            totalItem += 1;
            for (int i=1;i<adapter.getItemCount();i++) {
                if (adapter.getItem(i) instanceof CommonSectionHeaderItem)
                    break;
                if (adapter.getItem(i) instanceof MarketInfoDetailCurveItem) {
                    totalHeight += ((MarketInfoDetailCurveItem)adapter.getItem(i)).getChartHeight(getActivity());
                    totalItem += 1;
                }
                else if (adapter.getItem(i) instanceof MarketInfoDetailImageItem) {
                    totalHeight += ((MarketInfoDetailImageItem)adapter.getItem(i)).getItemHeight(getActivity());
                    totalItem += 1;
                }
                else if (adapter.getItem(i) instanceof MarketInfoDetailLabelItem) {
                    totalHeight += ((MarketInfoDetailLabelItem)adapter.getItem(i)).getItemHeight(getActivity());
                    totalItem += 1;
                }
                else if (adapter.getItem(i) instanceof MarketInfoDetailTableItem) {
                    totalHeight += ((MarketInfoDetailTableItem)adapter.getItem(i)).getTotalWidth();
                    totalItem += 1;
                }
                else if (adapter.getItem(i) instanceof MarketInfoDetailVideoItem) {
                    totalHeight += ((MarketInfoDetailVideoItem)adapter.getItem(i)).getItemHeight(getActivity());
                    totalItem += 1;
                }
            }
            int recyclerHeight = recyclerView.getHeight();
            if (adapter.getItemCount() > totalItem) {
                totalHeight += DisplayUtils.dpToPx(getActivity(), 60.0F);
                totalHeight += (adapter.getItemCount() - totalItem - 1) * (DisplayUtils.dpToPx(getActivity(), 90.0F) + 1);
            }
            ((BounceHost)recyclerView.getLayoutManager()).setBounds(0, 0, 0, Math.max(0, totalHeight - recyclerHeight));
        }
    }

    /**
     * Returns the zero-based rank of the image item at adapter position pos among image items with
     * a positive file_id. For example, with images at 2 (file 5), 4 (file 0) and 6 (file 9), pos 6
     * gives 1. Any other pos gives 0.
     */
    public int getImageIndex(int pos) {
        int imgIndex = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof MarketInfoDetailImageItem) {
                MarketInfoDetailImageItem imageItem = (MarketInfoDetailImageItem) adapter.getItem(i);
                int fileId = imageItem.itemData.getIntValue("file_id");
                if (fileId > 0) {
                    imgIndex += 1;
                    if (pos == i)
                        return imgIndex;
                }
            }
        }
        return 0;
    }

    /**
     * Unlike the related fetch, this request shows no loading dialog. A non-empty JSON object
     * replaces marketInfo, rebinds the basic item and rebuilds the detail items. It is also handed
     * to the MarketInfoFragment tagged with its class name plus id, if that fragment exists in the
     * navigation's current manager.
     */
    public void refreshDetail() {
        final MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            DeviceToken deviceToken = DeviceToken.load();
            final String pushToken = deviceToken == null ? "" : deviceToken.deviceToken;

            HttpTask httpTask = new HttpTask() {
                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    onResponse(result);
                }

                protected void onResponse(HttpTask.HttpResponse response) {
                    if (getActivity() != null) {
                        if (response.body != null && response.body.length() > 0) {
                            JSONObject detailObject = JSON.parseObject(response.body);
                            if (detailObject != null && detailObject.size() > 0) {
                                // A clone is kept because buildDetailItems removes "curve" and
                                // "sheet" from marketInfo, while detailObject is passed on intact.
                                marketInfo = detailObject.clone();

                                adapter.notifyItemChanged(0);
                                buildDetailItems();

                                NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                                if (navigationFragment != null) {
                                    FragmentManager fm = navigationFragment.getCurrentManager();
                                    int marketInfoId = marketInfo.getIntValue("id");
                                    MarketInfoFragment fragment = (MarketInfoFragment) fm.findFragmentByTag(MarketInfoFragment.class.getName() + marketInfoId);
                                    if (fragment != null) {
                                        fragment.setMarketInfo(detailObject);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            String requestUrl = myApplication.getApiBaseUrl() + "api/MarketInfo/GetMarketInfoDetail";
            HashMap<String, String> parameters = new HashMap<String, String>();
            try {
                parameters.put("member_id", Long.toString(myApplication.member.memberId));
                parameters.put("marketinfo_id", Long.toString(marketInfo.getIntValue("id")));
                parameters.put("device_type", "1");
                parameters.put("device_token", pushToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            HttpTask.HttpRequest request = (new HttpTask.HttpRequest(requestUrl, parameters)).setUserAgent(DeviceInfo.describeDevice());
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Builds one viewer entry per image item with a positive file_id, in the same order and
     * numbering as getImageIndex. The target size is the screen width less 16dp, with a height of
     * three quarters, rounded. For example, 1032 gives 774.5 and then 774. Files are cached per
     * file id as "original" and "<width>_<height>".
     */
    public ArrayList<ImageItem> getImageViewList() {
        final MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int width = dm.widthPixels - DisplayUtils.dpToPx(getActivity(), 16.0F);
        int height = (int)((dm.widthPixels - DisplayUtils.dpToPx(getActivity(), 16.0F)) * 0.75f +0.5f);
        int imgIndex = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof MarketInfoDetailImageItem) {
                MarketInfoDetailImageItem imageItem = (MarketInfoDetailImageItem) adapter.getItem(i);
                int fileId = imageItem.itemData.getIntValue("file_id");
                if (fileId <= 0)
                    continue;
                imgIndex += 1;

                String fileCacheDir = FileUtils.createCacheDir("/Images/", myApplication) + String.format("%d", fileId);
                File fileCacheDirFile = new File(fileCacheDir);
                if (!fileCacheDirFile.exists()) {
                    fileCacheDirFile.mkdirs();
                }

                DeviceToken deviceToken = DeviceToken.load();
                String pushToken = deviceToken == null ? "" : deviceToken.deviceToken;
                String originalFileName = String.format("%s/original", fileCacheDir);
                String destFileName = String.format("%s/%d_%d", fileCacheDir, width, height);
                String originalUrl = String.format(Locale.US, "%sapi/UploadFile/GetOriginalImage?f=%d&device_type=1&device_token=%s", myApplication.getApiBaseUrl(), fileId, pushToken);
                ImageItem originalImageItem = null;
                // Only images currently laid out have a holder. These pass their on-screen
                // position, view size, bitmap size and scale type. Off-screen images get -1 values
                // and CENTER_CROP instead.
                MarketInfoDetailImageItem.ViewHolder vh = (MarketInfoDetailImageItem.ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);

                if (vh != null) {
                    int[] locArr = new int[2];
                    vh.ivItem.getLocationOnScreen(locArr);
                    int imgWidth = vh.ivItem.getWidth(), imgHeight = vh.ivItem.getHeight();
                    int oriImgWidth = imgWidth, oriImgHeight = imgHeight;
                    if (vh.ivItem.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) vh.ivItem.getDrawable();
                        oriImgWidth = bitmapDrawable.getBitmap().getWidth();
                        oriImgHeight = bitmapDrawable.getBitmap().getHeight();
                    }
                    originalImageItem = new ImageItem(originalUrl, originalFileName, null, null, null, locArr[0], locArr[1],
                            vh.ivItem.getWidth(), vh.ivItem.getHeight(), imgIndex, destFileName, width, height, oriImgWidth, oriImgHeight, vh.ivItem.getScaleType(), true);
                } else {
                    originalImageItem = new ImageItem(originalUrl, originalFileName, null, null, null, -1, -1, -1, -1, imgIndex, destFileName, width, height, -1, -1, ImageView.ScaleType.CENTER_CROP, true);
                }

                imageItems.add(originalImageItem);
            }
        }
        return imageItems;
    }
}
