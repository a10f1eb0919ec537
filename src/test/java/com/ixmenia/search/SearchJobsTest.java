package com.ixmenia.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixmenia.home.HomeFragment;
import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.MainTabFragment;
import com.ixmenia.ixmenia.R;
import com.ixmenia.saleproduct.SaleProductListFragment;
import com.ixmenia.tradelead.TradeleadListFragment;
import com.solbetec.fragments.NavigationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: searching everything by keyword, from the home screen's search box. */
public class SearchJobsTest extends AppTestBase {

    /** Job 3: hot keywords, history, suggestions, per-category counts and the result lists. */
    @Test
    public void searchByKeyword() throws Exception {
        Activity s = openSearch();
        SearchFragment search = AppHarness.waitForTop(s, SearchFragment.class);
        View list = search.getView().findViewById(R.id.recycler_view);
        // hot keywords: the stand-in's most searched words; one opens its result list, and the search is recorded
        AppHarness.waitFor(() -> AppHarness.findText(list, "打包机") != null);
        open(s, AppHarness.findText(list, "打包机"), SaleProductListFragment.class, "液压打包机 Y81-160 河北唐山");
        assertTrue(backend.state("actions").contains("\"keyword\":\"打包机\",\"create_date\""));
        // ... and comes back as history, which opens the same list again
        AppHarness.waitFor(() -> AppHarness.findText(list, "/商品信息") != null);
        open(s, AppHarness.findText(list, "/商品信息"), SaleProductListFragment.class, "液压打包机 Y81-160 河北唐山");

        // suggestions while typing, each with its count
        EditText edit = (EditText) search.getView().findViewById(R.id.edt_search);
        edit.setText("废");
        View filter = search.getView().findViewById(R.id.filter_recycler_view);
        AppHarness.waitFor(() -> filter.getVisibility() == View.VISIBLE && AppHarness.findText(filter, "废钢 /供求信息") != null);
        open(s, AppHarness.findText(filter, "废钢 /供求信息"), TradeleadListFragment.class, "出售重废200吨，厚度6毫米以上，苏州自提");

        // the search key: hits per kind, then per class down to a leaf class, then its list
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Fragment kinds = AppHarness.waitForTop(s, SearchCategoryFragment.class);
        AppHarness.waitFor(() -> AppHarness.texts(kinds.getView()).containsAll(java.util.Arrays.asList(
                "行情资讯", "6条", "供求信息", "9条", "商品信息", "店铺信息", "公告信息", "招标信息")));
        AppHarness.click(AppHarness.findText(kinds.getView(), "供求信息"));
        for (String cls : new String[] {"钢铁", "废钢", "重废"}) {
            Fragment classes = AppHarness.waitForTop(s, SearchCategoryResultFragment.class);
            AppHarness.waitFor(() -> AppHarness.findText(classes.getView(), cls) != null);
            settled(s);
            AppHarness.click(AppHarness.findText(classes.getView(), cls));
        }
        View leads = AppHarness.waitForTop(s, TradeleadListFragment.class).getView();
        AppHarness.waitFor(() -> AppHarness.texts(leads).contains("出售重废200吨，厚度6毫米以上，苏州自提"));
    }

    /** The rules search rests on: an empty keyword opens nothing; clearing history asks first; cancel closes. */
    @Test
    public void emptyKeywordClearHistoryAndCancel() throws Exception {
        Activity s = openSearch();
        SearchFragment search = AppHarness.waitForTop(s, SearchFragment.class);
        EditText edit = (EditText) search.getView().findViewById(R.id.edt_search);
        edit.setText("  ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.settle(300);
        assertEquals(1, nav(s).fragmentStack.size());

        View list = search.getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> AppHarness.findText(list, "废铜") != null);
        open(s, AppHarness.findText(list, "废铜"), TradeleadListFragment.class, "求购光亮铜10吨，价格面议，上门收货");
        AppHarness.waitFor(() -> AppHarness.findText(list, "/供求信息") != null);

        // the clear button (a finger on its word 清空, the hot words' being 刷新) asks; "取消" keeps the history, "确定" empties it
        assertNotNull(AppHarness.findText(list, "刷新"));
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            AppHarness.drag(s, AppHarness.findText(list, "清空"), 0, 0);
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(which).performClick();
            AppHarness.idle();
            assertEquals(which == DialogInterface.BUTTON_NEGATIVE, AppHarness.findText(list, "/供求信息") != null);
        }

        AppHarness.click(search.getView().findViewById(R.id.btn_cancel));
        assertTrue(s.isFinishing());
    }

    /** Opens the search screen the way the home screen's search box does. */
    private Activity openSearch() throws Exception {
        Activity a = AppHarness.launch().get();
        MainTabFragment tabs = AppHarness.waitForTop(a, MainTabFragment.class);
        HomeFragment home = (HomeFragment) tabs.getChildFragmentManager().findFragmentById(R.id.bjxx_frame_container);
        AppHarness.click(home.getView().findViewById(R.id.rl_search));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Clicks the view, waits for the screen it opens to show the text, and goes back. */
    private static void open(Activity s, View view, Class<? extends Fragment> screen, String text) throws Exception {
        assertNotNull(view);
        settled(s);
        AppHarness.click(view);
        View shown = AppHarness.waitForTop(s, screen).getView();
        AppHarness.waitFor(() -> AppHarness.texts(shown).contains(text));
        back(s);
    }

    private static void back(Activity s) throws Exception {
        settled(s);
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.waitForTop(s, SearchFragment.class);
        settled(s);
    }

    private static NavigationFragment nav(Activity s) {
        return (NavigationFragment) s.getFragmentManager().findFragmentById(R.id.navigation_fragment);
    }

    /** Waits until no screen is sliding in or out. */
    private static void settled(Activity s) throws Exception {
        AppHarness.waitFor(() -> !nav(s).moving);
    }
}
