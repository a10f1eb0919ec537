/*
 * Drives the market-info screens through the app's UI against the backend each test starts, then
 * checks both what the screens show and what the backend stored. The static helpers open screens
 * and find rows: row scrolls a RecyclerView until a matching holder is laid out, and clickRow,
 * openNorthScrapSteel, openVip and buyNorthScrapSteel build on it to reach deeper screens.
 * Activities the app starts are only recorded, so nextStarted reads the recorded intent and
 * openVip builds the VIP activity from it by hand. orders reads the backend's orders table each
 * time it is called, so checks made after waitFor see the latest stored rows.
 */
package com.ixmenia.marketinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.JSVideoPlayerActivity;
import com.ixmenia.ixmenia.MainTabFragment;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.tradeindex.FullScreenTradeIndexActivity;
import com.ixmenia.usercenter.MyOrderFragment;
import com.ixmenia.usercenter.vip.ChargeCategoryItem;
import com.ixmenia.usercenter.vip.VIPActivity;
import com.ixmenia.usercenter.vip.VipChargeFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.photogallery.PhotoGalleryActivity;

/** Jobs 8-11: market info by class and price tables, reading an article, the paid-class lock, my orders. */
public class MarketInfoJobsTest extends AppTestBase {

    /** Scrolls the list to the first item of the given type showing the text (any, if null); its holder. */
    static RecyclerView.ViewHolder row(RecyclerView list, Class<?> type, String text) throws Exception {
        // A one-slot array carries the holder out of the lambda, which may only use effectively
        // final locals.
        RecyclerView.ViewHolder[] found = {null};
        // The lambda returns false until a match is laid out, so waitFor keeps retrying while the
        // adapter is still empty or loading; a null adapter skips the loop and counts as not found
        // yet.
        AppHarness.waitFor(() -> {
            FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (type.isInstance(adapter.getItem(i))) {
                    // findViewHolderForAdapterPosition gives null for positions that are not laid
                    // out, so each candidate is scrolled into view and the looper is run before
                    // its holder is read.
                    list.scrollToPosition(i);
                    AppHarness.idle();
                    RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                    // A null text accepts the first holder of the type, so row(list, T, null)
                    // returns the first T row that can be laid out.
                    if (h != null && (text == null || AppHarness.findText(h.itemView, text) != null)) {
                        found[0] = h;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static void clickRow(RecyclerView list, Class<?> type, String text) throws Exception {
        AppHarness.click(row(list, type, text).itemView);
    }

    static RecyclerView recycler(android.app.Fragment fragment, int id) {
        return (RecyclerView) fragment.getView().findViewById(id);
    }

    /**
     * Reads the chart intent's "nodes" extra as a list of JSON objects and takes the "day" of the
     * first one; readArticle compares two charts with it.
     */
    static String firstDay(Intent chart) {
        return ((JSONObject) ((java.util.List<?>) chart.getSerializableExtra("nodes")).get(0)).getString("day");
    }

    static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = {null};
        // Robolectric removes the intent from its queue when it is read, so each intent is
        // returned once, and a later call waits for the next start.
        AppHarness.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Home tile "废钢价格", then its child class "华北废钢" (class 26, a paid one). */
    static MarketInfoListFragment openNorthScrapSteel(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppHarness.waitFor(() -> AppHarness.findText(root, "废钢价格") != null);
        AppHarness.click(AppHarness.findText(root, "废钢价格"));
        MarketInfoListFragment list = AppHarness.waitForTop(activity, MarketInfoListFragment.class);
        clickRow(recycler(list, R.id.category_recycler_view), MarketInfoCategoryItem.class, "华北废钢");
        // Waits for the paid article's row, which proves the article list now shows the child
        // class that was tapped and not the one the tile opened first.
        row(recycler(list, R.id.recycler_view), MarketInfoItem.class, "华北废钢价格分析");
        return list;
    }

    /** From the locked article row to the VIP screen. */
    static VipChargeFragment openVip(Activity activity, MarketInfoListFragment list) throws Exception {
        // The article of the paid class shows a lock icon in its row; the cast gives access to
        // that icon.
        MarketInfoItem.ViewHolder locked = (MarketInfoItem.ViewHolder) row(recycler(list, R.id.recycler_view),
                MarketInfoItem.class, "华北废钢价格分析");
        assertEquals(View.VISIBLE, locked.ivLock.getVisibility());
        AppHarness.click(locked.itemView);
        Intent intent = nextStarted(activity);
        assertEquals(VIPActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent from startActivity, so the VIP activity is built
        // from it and set up here to open its charge page.
        Activity vip = Robolectric.buildActivity(VIPActivity.class, intent).setup().get();
        return AppHarness.waitForTop(vip, VipChargeFragment.class);
    }

    /** "华北废钢" chosen for a season and paid: the order is created. */
    void buyNorthScrapSteel(VipChargeFragment charge) throws Exception {
        // Picking class 26 and the season plan gives ¥30.00, and paying then stores one order for
        // member 2 with that class and vip_level 2.
        clickRow(recycler(charge, R.id.recycler_view), ChargeCategoryItem.class, "华北废钢");
        AppHarness.click(charge.seasonPlan);
        assertEquals("¥30.00", charge.totalMoney.getText().toString());
        AppHarness.click(charge.pay_button);
        AppHarness.waitFor(() -> orders(2).size() == 1);
        assertEquals("26", orders(2).getJSONObject(0).getString("purchase_categories"));
        assertEquals(2, orders(2).getJSONObject(0).getIntValue("vip_level"));
        // The end date on screen must equal the stored order's end_date written as year/month/day
        // with the month and day unpadded, prefixed by "至".
        assertEquals(charge.seasonEndText.getText().toString(), "至" + new java.text.SimpleDateFormat("yyyy/M/d").format(orders(2).getJSONObject(0).getDate("end_date")));
        // Lets the pay task's answer come back before the caller checks the order status or the
        // VIP screen.
        AppHarness.settle(600);
    }

    /**
     * Parses the whole orders table on each call and keeps only the given member's rows, in stored
     * order.
     */
    JSONArray orders(long member) {
        JSONArray out = new JSONArray();
        for (Object o : JSON.parseArray(backend.state("orders"))) {
            if (((JSONObject) o).getLongValue("member_id") == member) out.add(o);
        }
        return out;
    }

    static MyApplication app() {
        return (MyApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void browseArticlesByClass() throws Exception {
        Activity activity = AppHarness.launch().get();
        View root = activity.getWindow().getDecorView();
        // home's 废钢价格 (child classes loaded on opening): each article of 华东废钢 listed once
        AppHarness.waitFor(() -> AppHarness.findText(root, "废钢价格") != null);
        AppHarness.click(AppHarness.findText(root, "废钢价格"));
        MarketInfoListFragment scrap = AppHarness.waitForTop(activity, MarketInfoListFragment.class);
        row(recycler(scrap, R.id.recycler_view), MarketInfoItem.class, "华东废钢价格小幅上涨");
        AppHarness.settle(700);
        // After the extra settle, exactly two article rows lie between the refresh and load-more
        // rows, so loading the child classes added no duplicate of an article; rowKinds ends each
        // kind with a space.
        assertEquals("OverscrollToRefreshItem MarketInfoItem MarketInfoItem LoadMoreItem ", AppHarness.rowKinds(scrap.itemAdapter));
        AppHarness.click(scrap.getView().findViewById(R.id.btn_back));
        AppHarness.waitForTop(activity, MainTabFragment.class);
        AppHarness.click(AppHarness.findText(root, "钢铁"));
        MarketinfoTableFragment table = AppHarness.waitForTop(activity, MarketinfoTableFragment.class);
        // the price table gallery shows the latest sheet of each table class
        AppHarness.waitFor(() -> AppHarness.findText(table.getView(), "废钢价格表") != null
                && AppHarness.findText(table.getView(), "2450") != null);
        // a class without child classes opens its one article, fewer rows than fill the list
        clickRow(table.tableRecyclerView, CategoryCollectionItem.class, "成品分析");
        MarketInfoListFragment shortList = AppHarness.waitForTop(activity, MarketInfoListFragment.class);
        AppHarness.waitFor(() -> AppHarness.findText(shortList.getView(), "钢材成品市场分析") != null);
        AppHarness.click(shortList.getView().findViewById(R.id.btn_back));
        AppHarness.waitForTop(activity, MarketinfoTableFragment.class);
        // the class grid opens that class's article list
        clickRow(table.tableRecyclerView, CategoryCollectionItem.class, "废钢价格");
        MarketInfoListFragment list = AppHarness.waitForTop(activity, MarketInfoListFragment.class);
        AppHarness.waitFor(() -> AppHarness.findText(list.getView(), "华东地区废钢价格行情") != null
                && AppHarness.findText(list.getView(), "华东废钢价格小幅上涨") != null);
        // another child class of the bar
        clickRow(recycler(list, R.id.category_recycler_view), MarketInfoCategoryItem.class, "华北废钢");
        AppHarness.waitFor(() -> AppHarness.findText(list.getView(), "华北废钢价格分析") != null
                && AppHarness.findText(list.getView(), "华东地区废钢价格行情") == null);
    }

    @Test
    public void readArticle() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity activity = AppHarness.launch().get();
        View root = activity.getWindow().getDecorView();
        AppHarness.waitFor(() -> AppHarness.findText(root, "废钢价格") != null);
        AppHarness.click(AppHarness.findText(root, "废钢价格"));
        MarketInfoListFragment list = AppHarness.waitForTop(activity, MarketInfoListFragment.class);
        clickRow(recycler(list, R.id.recycler_view), MarketInfoItem.class, "华东地区废钢价格行情");
        MarketInfoFragment article = AppHarness.waitForTop(activity, MarketInfoFragment.class);
        MarketInfoDetailFragment detail = (MarketInfoDetailFragment) article.getChildFragmentManager()
                .findFragmentByTag(MarketInfoDetailFragment.class.getName());
        // the body once, however soon the detail answers: label, image, label, video, label, curve, table
        row(detail.recyclerView, MarketInfoItem.class, null);
        AppHarness.settle(700);
        // Stripping the shared prefix leaves short kind names, so the expected order (basic,
        // label, image, label, video, label, curve, table, section header) stays readable in the
        // assertion.
        String rows = AppHarness.rowKinds(detail.adapter).replace("MarketInfoDetail", "");
        assertTrue(rows, rows.startsWith("BasicItem LabelItem ImageItem LabelItem VideoItem LabelItem CurveItem TableItem CommonSectionHeaderItem "));
        // image, outside video (web player), price curve, price table and the related article
        clickRow(detail.recyclerView, MarketInfoDetailImageItem.class, null);
        assertEquals(PhotoGalleryActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        clickRow(detail.recyclerView, MarketInfoDetailVideoItem.class, null);
        // The video row starts the web player; built here, its first content child is the WebView,
        // loaded from the backend's player page with the video id.
        Activity player = Robolectric.buildActivity(JSVideoPlayerActivity.class, nextStarted(activity)).setup().get();
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(backend.baseUrl() + "video/player.html?vid=hd0001", shadowOf(web).getLastLoadedUrl());
        clickRow(detail.recyclerView, MarketInfoDetailCurveItem.class, null);
        Intent chart = nextStarted(activity);
        assertEquals(FullScreenTradeIndexActivity.class.getName(), chart.getComponent().getClassName());
        // the curve keeps its dates: opened again, the chart gets the same days
        String day = firstDay(chart);
        clickRow(detail.recyclerView, MarketInfoDetailCurveItem.class, null);
        assertEquals(day, firstDay(nextStarted(activity)));
        row(detail.recyclerView, MarketInfoDetailTableItem.class, null);
        assertNotNull(AppHarness.findText(detail.getView(), "2350"));
        // collect: the star goes to the backend
        AppHarness.click(article.getView().findViewById(R.id.fl_collection));
        // The star is sent to the backend first; the label then turns to "已收藏".
        AppHarness.waitFor(() -> backend.state("collects").contains("1:1:1"));
        AppHarness.waitFor(() -> "已收藏".equals(((android.widget.TextView) article.getView().findViewById(R.id.tv_collection)).getText().toString()));
        clickRow(detail.recyclerView, MarketInfoItem.class, "华东废钢价格小幅上涨");
        // The related article opens a new article page on top, a different instance of the same
        // fragment class.
        AppHarness.waitFor(() -> AppHarness.top(activity) != article && AppHarness.top(activity) instanceof MarketInfoFragment);
    }

    @Test
    public void unlockPaidClass() throws Exception {
        // Member 2 has no order for class 26 yet, so the class starts locked.
        AppHarness.logIn("13800000002", "123456");
        Activity activity = AppHarness.launch().get();
        MarketInfoListFragment list = openNorthScrapSteel(activity);
        VipChargeFragment charge = openVip(activity, list);
        buyNorthScrapSteel(charge);
        Activity vip = charge.getActivity();
        // Alipay's stand-in answers unpaid: the order waits, the class stays locked
        assertEquals(1, orders(2).getJSONObject(0).getIntValue("order_status"));
        assertFalse(vip.isFinishing());
        // Wrapping the id list in commas matches whole ids only: for ",126,27," a plain
        // contains("26") would match, while ",26," does not.
        assertFalse(("," + app().member.purchasedCategoryIds + ",").contains(",26,"));
        clickRow(recycler(list, R.id.recycler_view), MarketInfoItem.class, "华北废钢价格分析");
        assertEquals(VIPActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Tapping the locked article again sends the member back to the VIP screen, and the
        // article list stays on top.
        assertTrue(AppHarness.top(activity) == list);
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void paidAnswerUnlocksClass() throws Exception {
        AppHarness.logIn("13800000002", "123456");
        Activity activity = AppHarness.launch().get();
        MarketInfoListFragment list = openNorthScrapSteel(activity);
        VipChargeFragment charge = openVip(activity, list);
        buyNorthScrapSteel(charge);
        // The VIP activity finishing is the sign that the paid answer was handled.
        AppHarness.waitFor(charge.getActivity()::isFinishing);
        // The member's purchased ids now hold 26, so the lock is gone.
        assertTrue(("," + app().member.purchasedCategoryIds + ",").contains(",26,"));
        clickRow(recycler(list, R.id.recycler_view), MarketInfoItem.class, "华北废钢价格分析");
        AppHarness.waitForTop(activity, MarketInfoFragment.class);
        // No activity was started, so the article opened without going through the VIP screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void myOrders() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity activity = AppHarness.launch().get();
        AppHarness.waitForTop(activity, MainTabFragment.class);
        AppHarness.click(activity.findViewById(R.id.rl_user));
        RecyclerView center = recycler(AppHarness.top(activity), R.id.recycler_view);
        // Rows of the member centre are laid out only when scrolled into view, so each position is
        // scrolled to until the "我的订单" entry appears.
        AppHarness.waitFor(() -> {
            for (int i = 0; i < center.getAdapter().getItemCount() && AppHarness.findText(center, "我的订单") == null; i++) {
                center.scrollToPosition(i);
                AppHarness.idle();
            }
            return AppHarness.findText(center, "我的订单") != null;
        });
        AppHarness.click(AppHarness.findText(center, "我的订单"));
        MyOrderFragment page = AppHarness.waitForTop(activity, MyOrderFragment.class);
        RecyclerView rows = recycler(page, R.id.recycler_view);
        // the paid order shows no actions; the waiting one pays (unpaid answer: it keeps waiting) or cancels
        RecyclerView.ViewHolder order = row(rows, MarketInfoOrderItem.class, "订购栏目: 华南废钢");
        // The footer holding the pay and cancel buttons is the row right after the order row, laid
        // out once the list has settled.
        AppHarness.waitFor(() -> rows.findViewHolderForAdapterPosition(order.getAdapterPosition() + 1) != null);
        OrderFooterItem.ViewHolder waiting = (OrderFooterItem.ViewHolder) rows.findViewHolderForAdapterPosition(order.getAdapterPosition() + 1);
        assertNotNull(AppHarness.findText(rows, "待付款"));
        AppHarness.click(waiting.btnPay);
        AppHarness.settle(600);
        // With the unpaid answer, the pay button stays visible and member 1 still has both orders.
        assertEquals(View.VISIBLE, waiting.btnPay.getVisibility());
        assertEquals(2, orders(1).size());
        AppHarness.click(waiting.btnCancel);
        AlertDialogFragment confirm = (AlertDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(AlertDialogFragment.class.getName());
        // Cancelling asks first; only the positive button of the confirm dialog removes the order.
        AppHarness.click(((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.waitFor(() -> orders(1).size() == 1);
        // The order left has status 2 and shows "交易成功"; the waiting order's "待付款" is gone from the
        // list.
        assertEquals(2, orders(1).getJSONObject(0).getIntValue("order_status"));
        AppHarness.waitFor(() -> AppHarness.findText(rows, "待付款") == null);
        assertNotNull(AppHarness.findText(rows, "交易成功"));
    }

    @Test
    public void lockAsksLoginFirstThenFollowsPurchases() throws Exception {
        Activity activity = AppHarness.launch().get();
        MarketInfoListFragment list = openNorthScrapSteel(activity);
        clickRow(recycler(list, R.id.recycler_view), MarketInfoItem.class, "华北废钢价格分析");
        // A visitor tapping the locked row is sent to login first, not to the VIP screen.
        assertEquals(com.ixmenia.login.LoginOverlayerActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // member 1 bought class 26 (a paid order on the server): no VIP screen, the article opens
        AppHarness.logIn("13800000001", "123456");
        clickRow(recycler(list, R.id.recycler_view), MarketInfoItem.class, "华北废钢价格分析");
        AppHarness.waitForTop(activity, MarketInfoFragment.class);
        // The login intent was already taken by nextStarted, so null here means the article opened
        // with no new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vipPayNeedsAChosenClass() throws Exception {
        AppHarness.logIn("13800000002", "123456");
        Activity activity = AppHarness.launch().get();
        VipChargeFragment charge = openVip(activity, openNorthScrapSteel(activity));
        RecyclerView.ViewHolder cell = row(recycler(charge, R.id.recycler_view), ChargeCategoryItem.class, "华北废钢");
        // each section after its header row, each cell as wide as the page counts it: (W - 40dp) / 4
        String kinds = AppHarness.rowKinds((FlexibleAdapter<?>) recycler(charge, R.id.recycler_view).getAdapter());
        // The kinds start with a header row, and a later header follows a cell row, so each
        // section's cells come after its header.
        assertTrue(kinds, kinds.startsWith("ChargeCategoryHeaderItem ") && kinds.contains("Item ChargeCategoryHeaderItem "));
        // Each cell is a quarter of the screen width minus 40dp, with integer division: at 1080 px
        // and density 3, (1080 - 120) / 4 = 240 px.
        assertEquals((charge.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(charge.getActivity(), 40)) / 4, cell.itemView.getWidth());
        AppHarness.click(charge.pay_button);
        AppHarness.settle(500);
        // Paying with no class chosen only shows a toast and stores no order for member 2.
        assertEquals("请选择要订购的栏目", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders(2).size());
    }
}
