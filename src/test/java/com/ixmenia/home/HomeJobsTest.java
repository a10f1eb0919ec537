package com.ixmenia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenia.bulletin.BulletinListFragment;
import com.ixmenia.future.FutureCategoriesFragment;
import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.MainTabFragment;
import com.ixmenia.ixmenia.R;
import com.ixmenia.marketinfo.MarketInfoListFragment;
import com.ixmenia.marketinfo.MarketinfoTableFragment;
import com.ixmenia.overlay.SplashFragment;
import com.ixmenia.publish.PublishFragment;
import com.ixmenia.tradeindex.TradeIndexFragment;
import com.ixmenia.tradelead.InterestedFragment;
import com.ixmenia.tradelead.TradeleadDetailFragment;
import com.ixmenia.tradelead.TradeleadListFragment;
import com.ixmenia.usercenter.UserCenterFragment;
import com.solbetec.fragments.NavigationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the splash over the start screen, the tabs and the home dashboard. */
public class HomeJobsTest extends AppTestBase {

    /**
     * The launcher activity, as AppHarness.launch() starts it, but held before its window shows:
     * once shown, Robolectric runs the splash's fade frames (and the clock) straight through.
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> launchBeforeShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        return Robolectric.buildActivity((Class<Activity>) Class.forName(main.getComponent().getClassName()), main)
                .create().start().postCreate(null).resume();
    }

    /** Job 1: the splash covers the start screen full screen, fades after about 2.5 s and goes. */
    @Test
    public void splash() throws Exception {
        // Closed after the test, so its home's 5-second timer stops and can't turn rows in later tests.
        ActivityController<Activity> controller = AppHarness.closeAfterTest(launchBeforeShown());
        Activity a = controller.get();
        Fragment splash = a.getFragmentManager().findFragmentByTag(SplashFragment.class.getName());
        ViewGroup root = (ViewGroup) a.findViewById(R.id.fl_main_root);
        assertEquals(splash.getView(), root.getChildAt(root.getChildCount() - 1));
        assertEquals(1f, splash.getView().getAlpha(), 0f);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, a.getWindow().getDecorView().getSystemUiVisibility());

        long start = SystemClock.uptimeMillis();
        controller.visible();
        AppHarness.idle();
        assertTrue(SystemClock.uptimeMillis() - start >= 2500);
        assertNull(a.getFragmentManager().findFragmentByTag(SplashFragment.class.getName()));
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, a.getWindow().getDecorView().getSystemUiVisibility());
        AppHarness.waitFor(() -> AppHarness.findText(a.getWindow().getDecorView(), "废钢指数") != null);
    }

    /** Job 1: Back during the splash closes the app; the fade, ending after that, leaves it be. */
    @Test
    public void backDuringSplash() throws Exception {
        // held before its window shows, so that the fade is still to come
        ActivityController<Activity> controller = launchBeforeShown();
        Activity a = controller.get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        AppHarness.settle(3000);
    }

    /** Job 2: the four tabs switch, and every part of the home dashboard opens its screen. */
    @Test
    public void homeDashboard() throws Exception {
        final Activity a = AppHarness.launch().get();
        MainTabFragment tabs = AppHarness.waitForTop(a, MainTabFragment.class);
        Class<?>[] tabClasses = {FutureCategoriesFragment.class, PublishFragment.class, UserCenterFragment.class, HomeFragment.class};
        int[] tabIds = {R.id.rl_future, R.id.rl_publish, R.id.rl_user, R.id.rl_home};
        for (int i = 0; i < 4; i++) {
            AppHarness.click(tabs.getView().findViewById(tabIds[i]));
            assertTrue(tabClasses[i].isInstance(tabs.getChildFragmentManager().findFragmentById(R.id.bjxx_frame_container)));
        }
        final HomeFragment home = (HomeFragment) tabs.getChildFragmentManager().findFragmentById(R.id.bjxx_frame_container);
        // the home's 5-second timer is held: where it fires among the steps depends on the machine
        home.bannerTimer.cancel();
        RecyclerView list = (RecyclerView) home.getView().findViewById(R.id.recycler_view);
        // "guess you like": a header, the stand-in's 12 leads and the footer after the 8 fixed rows
        AppHarness.waitFor(() -> home.adapter.getItemCount() == 8 + 1 + 12 + 1);
        // a flick up past the index row and a drag back down: the banner comes to rest at the list's top
        AppHarness.drag(a, list, 0, -500);
        AppHarness.settle(1500);
        AppHarness.drag(a, list, 0, 1500);
        AppHarness.settle(1500);
        assertEquals(0, list.findViewHolderForAdapterPosition(0).itemView.getTop());

        // banner: the first ad (seed: type 1, lead 1) opens that lead
        final ADVHeaderItem.ViewHolder banner = (ADVHeaderItem.ViewHolder) row(list, 0);
        AppHarness.waitFor(() -> banner.gallery.getChildCount() > 0);
        AppHarness.click(banner.gallery.getChildAt(0));
        assertEquals(TradeleadDetailFragment.class.getName() + "1", AppHarness.waitForTop(a, TradeleadDetailFragment.class).getTag());
        back(a);
        // price modules: 钢铁 opens the steel price tables, 废钢价格 its article class
        View modules = ((ModuleItem.ViewHolder) row(list, 1)).pager;
        open(a, AppHarness.findText(modules, "钢铁"), MarketinfoTableFragment.class, "废钢价格表");
        open(a, AppHarness.findText(modules, "废钢价格"), MarketInfoListFragment.class, "华东地区废钢价格行情");
        // a finger drag to the left turns them to the spot markets' page
        final ModuleItem.ViewHolder moduleRow = (ModuleItem.ViewHolder) row(list, 1);
        AppHarness.drag(a, moduleRow.pager, -200, 0);
        AppHarness.waitFor(() -> AppHarness.findText(moduleRow.pager.findViewHolderForAdapterPosition(moduleRow.pager.getCurrentItem()).itemView, "长江现货") != null);
        // trade index pager, 10dp below the modules as the home's offsets count: an index opens its chart
        assertEquals(com.solbetec.util.DisplayUtils.dpToPx(a, 10), list.getLayoutManager().getTopDecorationHeight(row(list, 2).itemView));
        open(a, AppHarness.findText(((IndexDataItem.ViewHolder) row(list, 2)).pager, "铁矿石指数"), TradeIndexFragment.class, "730.57(+5.94 +0.82%)");
        // category tiles: 设备 opens its leads, 招标信息 the tenders
        open(a, AppHarness.findText(row(list, 4).itemView, "设备"), TradeleadListFragment.class, "转让二手液压打包机一台，九成新，可现场试机");
        open(a, AppHarness.findText(row(list, 7).itemView, "招标信息"), BulletinListFragment.class, "唐山某钢厂废钢采购招标");
        // "guess you like": a lead opens its detail, which the stand-in records as a view
        AppHarness.click(row(list, 9).itemView);
        AppHarness.waitForTop(a, TradeleadDetailFragment.class);
        AppHarness.waitFor(() -> backend.state("actions").contains("\"category_name\":\"重废\",\"shop_member_id\":0,\"full_category_name\":\"钢铁,废钢,重废\",\"type\":2,\"detail_id\":1,\"category_id\":123,\"action\":1"));
        back(a);
        // dragged to its end, the list stops with the footer whole; the footer opens the whole list
        AppHarness.drag(a, list, 0, -3000);
        AppHarness.settle(1500);
        assertEquals(list.getHeight(), list.findViewHolderForAdapterPosition(21).itemView.getBottom());
        open(a, row(list, 21).itemView, InterestedFragment.class, "求购光亮铜10吨，价格面议，上门收货");

        // history chips: the viewed lead's class shows once the home tab is shown again, and opens its leads
        AppHarness.click(tabs.getView().findViewById(R.id.rl_future));
        AppHarness.click(tabs.getView().findViewById(R.id.rl_home));
        HomeFragment home2 = (HomeFragment) tabs.getChildFragmentManager().findFragmentById(R.id.bjxx_frame_container);
        home2.bannerTimer.cancel();
        ADVHeaderItem.ViewHolder header = (ADVHeaderItem.ViewHolder) row((RecyclerView) home2.getView().findViewById(R.id.recycler_view), 0);
        AppHarness.waitFor(() -> AppHarness.findText(header.historyRecyclerView, "重废") != null);
        open(a, AppHarness.findText(header.historyRecyclerView, "重废"), TradeleadListFragment.class, "出售重废200吨，厚度6毫米以上，苏州自提");

        // the home's turn (its timer's task, run here as the timer runs it) brings the index row to its
        // last page (铝价指数 alone): a tap on its blank lower half opens nothing
        final IndexDataItem.ViewHolder index = (IndexDataItem.ViewHolder) row((RecyclerView) home2.getView().findViewById(R.id.recycler_view), 2);
        AppHarness.waitFor(() -> shownPage(index, "废钢指数") != null);
        AppHarness.settle(100); // the pager reports its page in a post; the turn needs that page
        home2.bannerTask.run();
        AppHarness.waitFor(() -> shownPage(index, "铝价指数") != null);
        View last = shownPage(index, "铝价指数");
        // a finger put down and lifted in the middle of the lower half, whose boxes are gone
        AppHarness.drag(a, (View) last.findViewById(R.id.ll_container3).getParent(), 0, 0);
        AppHarness.settle(1000);
        assertTrue(AppHarness.top(a) instanceof MainTabFragment && !a.isFinishing());
    }

    /** A recreated start screen keeps the tab it showed ("cur_index"). */
    @Test
    public void recreatedKeepsTab() throws Exception {
        ActivityController<? extends Activity> controller = AppHarness.launch();
        AppHarness.click(AppHarness.waitForTop(controller.get(), MainTabFragment.class).getView().findViewById(R.id.rl_user));
        controller.recreate();
        Activity a = controller.get();
        MainTabFragment tabs = AppHarness.waitForTop(a, MainTabFragment.class);
        assertTrue(tabs.getChildFragmentManager().findFragmentById(R.id.bjxx_frame_container) instanceof UserCenterFragment);
    }

    /** The index row's page in view, at rest and showing the text, or null. */
    private static View shownPage(IndexDataItem.ViewHolder index, String text) {
        View page = index.pager.getLayoutManager().findViewByPosition(index.pager.getCurrentItem());
        return page != null && page.getTop() == 0 && AppHarness.findText(page, text) != null ? page : null;
    }

    /** Clicks the view, waits for the screen it opens to show the text, and goes back. */
    private static void open(Activity a, View view, Class<? extends Fragment> screen, String text) throws Exception {
        AppHarness.click(view);
        final View shown = AppHarness.waitForTop(a, screen).getView();
        AppHarness.waitFor(() -> AppHarness.texts(shown).contains(text));
        back(a);
    }

    private static RecyclerView.ViewHolder row(final RecyclerView list, final int position) throws Exception {
        list.scrollToPosition(position);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The back key, once the screen on top has finished sliding in. */
    private static void back(Activity a) throws Exception {
        final NavigationFragment nav = (NavigationFragment) a.getFragmentManager().findFragmentById(R.id.navigation_fragment);
        AppHarness.waitFor(() -> !nav.moving);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.waitForTop(a, MainTabFragment.class);
        AppHarness.waitFor(() -> !nav.moving);
    }
}
