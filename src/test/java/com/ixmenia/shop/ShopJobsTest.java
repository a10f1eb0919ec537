package com.ixmenia.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;
import com.ixmenia.search.SearchCategoryFragment;
import com.ixmenia.search.SearchFragment;
import com.ixmenia.shop.category.CategoryPickerFragment;
import com.solbetec.util.DisplayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Jobs 21-26: shops, following, chat and system messages, from the app's start (a tall screen). */
@Config(qualifiers = "w360dp-h1280dp")
public class ShopJobsTest extends AppTestBase {

    /** Follows the activity the given one started, as Android would start it. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        AppHarness.idle();
        return a;
    }

    /** Position of the first adapter row of the given class that the test accepts. */
    static int find(RecyclerView list, java.util.function.Predicate<Object> test) {
        com.solbetec.flexibleadapter.FlexibleAdapter<?> a = (com.solbetec.flexibleadapter.FlexibleAdapter<?>) list.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            if (test.test(a.getItem(i))) return i;
        }
        return -1;
    }

    /** Clicks row i of the list, once it is laid out. */
    static void clickRow(RecyclerView list, int i) throws Exception {
        list.scrollToPosition(i);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        AppHarness.click(list.findViewHolderForAdapterPosition(i).itemView);
    }

    /** Waits for a shown view with the given text under root, and clicks it. */
    static void clickText(View root, String text) throws Exception {
        waitText(root, text);
        AppHarness.click(AppHarness.findText(root, text));
    }

    /** Waits until a view with the given text is shown under root. */
    static void waitText(View root, String text) throws Exception {
        try {
            AppHarness.waitFor(() -> AppHarness.findText(root, text) != null);
        } catch (AssertionError e) {
            System.out.println("no \"" + text + "\" in " + AppHarness.texts(root));
            dump(root);
            throw e;
        }
    }

    /** Home search box, a keyword, then the shops row of the results: the shop list. */
    private Activity openShopList(String keyword) throws Exception {
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_search));
        Activity search = follow(main);
        View root = AppHarness.waitForTop(search, SearchFragment.class).getView();
        EditText edit = (EditText) root.findViewById(R.id.edt_search);
        edit.setText(keyword);
        // as a user does, search once the suggestions for the typed word have come
        AppHarness.settleAfterTasks(400);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.idle();
        RecyclerView cats = (RecyclerView) AppHarness.waitForTop(search, SearchCategoryFragment.class).getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> cats.getAdapter().getItemCount() > 0);
        cats.scrollToPosition(cats.getAdapter().getItemCount() - 1);
        clickText(cats, "店铺信息");
        AppHarness.waitForTop(search, ShopListFragment.class);
        return search;
    }

    /** On a failed wait: the list's rows and the texts of its laid-out children. */
    static void dump(View root) {
        if (!(root instanceof RecyclerView)) return;
        RecyclerView r = (RecyclerView) root;
        com.solbetec.flexibleadapter.FlexibleAdapter<?> a = (com.solbetec.flexibleadapter.FlexibleAdapter<?>) r.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) System.out.println("  row " + i + " " + a.getItem(i).getClass().getSimpleName());
        for (int i = 0; i < r.getChildCount(); i++) System.out.println("  child " + AppHarness.texts(r.getChildAt(i)));
    }

    /** Waits for the fragment on top, and for the end of its slide in (the stack ignores pushes meanwhile). */
    static <F extends android.app.Fragment> F shown(Activity activity, Class<F> type) throws Exception {
        F f = AppHarness.waitForTop(activity, type);
        AppHarness.settle(700);
        return f;
    }

    /** Waits until the list holds n rows of the given class. */
    static void waitCount(RecyclerView list, Class<?> type, int n) throws Exception {
        try {
            AppHarness.waitFor(() -> count(list, type) == n);
        } catch (AssertionError e) {
            dump(list);
            throw e;
        }
    }

    /** Number of adapter rows of the given class. */
    static int count(RecyclerView list, Class<?> type) {
        com.solbetec.flexibleadapter.FlexibleAdapter<?> a = (com.solbetec.flexibleadapter.FlexibleAdapter<?>) list.getAdapter();
        int n = 0;
        for (int i = 0; i < a.getItemCount(); i++) {
            if (type.isInstance(a.getItem(i))) n++;
        }
        return n;
    }

    /** Rows of the given table the stand-in keeps whose field equals the value. */
    private int stored(String table, String field, long value) {
        int n = 0;
        for (Object o : JSON.parseArray(backend.state(table))) {
            if (((JSONObject) o).getLongValue(field) == value) n++;
        }
        return n;
    }

    /** From the shop list on top, the first shop's home page. */
    private MemberDetailFragment openShop(Activity search) throws Exception {
        RecyclerView list = (RecyclerView) AppHarness.top(search).getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> find(list, o -> o instanceof ShopItem) >= 0);
        clickRow(list, find(list, o -> o instanceof ShopItem));
        return shown(search, MemberDetailFragment.class);
    }

    /** Job 21: the shop list for a keyword, then a shop's home page with its four sections. */
    @Test
    public void browseShops() throws Exception {
        Activity search = openShopList("废钢");
        RecyclerView list = (RecyclerView) AppHarness.top(search).getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> find(list, o -> o instanceof ShopItem) >= 0);
        assertEquals(1, count(list, ShopItem.class));
        MemberDetailFragment shop = openShop(search);
        assertEquals(1, shop.member.memberId);
        RecyclerView rows = (RecyclerView) shop.getView().findViewById(R.id.recycler_view);
        waitCount(rows, ShopDetailTradeleadItem.class, stored("leads", "member_id", 1));
        waitText(rows, "张三废钢回收站");
        clickText(rows, "店铺商品");
        waitCount(rows, ShopDetailProductItem.class, stored("products", "member_id", 1));
        // the picture as big as the item asks the server for it: (W - 4 x 8dp) / 3 (to a pixel) by 96dp
        int product = find(rows, o -> o instanceof ShopDetailProductItem);
        AppHarness.waitFor(() -> rows.findViewHolderForAdapterPosition(product) != null);
        View picture = ((ShopDetailProductItem.ViewHolder) rows.findViewHolderForAdapterPosition(product)).ivProduct;
        assertEquals((search.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(search, 8) * 4) / 3f, picture.getWidth(), 1);
        assertEquals(DisplayUtils.dpToPx(search, 96), picture.getHeight());
        clickText(rows, "店铺公告");
        waitCount(rows, com.ixmenia.bulletin.BulletinItem.class, 1);
        waitText(rows, "本站重废收购价格上调");
        clickText(rows, "招标信息");
        waitText(rows, "废旧设备处置招标公告");
        assertEquals(1, count(rows, com.ixmenia.bulletin.BulletinItem.class));
        // 李四有色金属's three leads: the two cells of the first row are equally tall
        MemberDetailFragment shop2 = openShop(openShopList("有色"));
        RecyclerView rows2 = (RecyclerView) shop2.getView().findViewById(R.id.recycler_view);
        waitCount(rows2, ShopDetailTradeleadItem.class, 3);
        int lead = find(rows2, o -> o instanceof ShopDetailTradeleadItem);
        AppHarness.waitFor(() -> rows2.findViewHolderForAdapterPosition(lead + 1) != null);
        assertEquals(rows2.findViewHolderForAdapterPosition(lead).itemView.getHeight(), rows2.findViewHolderForAdapterPosition(lead + 1).itemView.getHeight());
    }

    /** Job 22: inside one shop, a keyword search, then a class with children and its picker. */
    @Test
    public void searchInShop() throws Exception {
        Activity search = openShopList("废钢");
        MemberDetailFragment shop = openShop(search);
        AppHarness.click(shop.getView().findViewById(R.id.ll_search));
        shown(search, ShopSearchFragment2.class);
        EditText edit = (EditText) search.findViewById(R.id.edt_search);
        edit.setText("重废");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShopSearchFragment results = shown(search, ShopSearchFragment.class);
        RecyclerView list = (RecyclerView) results.getView().findViewById(R.id.recycler_view);
        Class<?> product = com.ixmenia.saleproduct.MyProductItem.class;
        // member 1's goods and leads with the keyword: 重废钢; 出售重废200吨
        waitCount(list, product, 1);
        AppHarness.click(results.getView().findViewById(R.id.ll_tradelead));
        waitCount(list, com.ixmenia.tradelead.TradeleadItem.class, 1);
        AppHarness.click(results.getView().findViewById(R.id.ll_product));
        waitCount(list, product, 1);
        // back to the classes, keeping the keyword; class 废钢 (it has children)
        AppHarness.click(results.getView().findViewById(R.id.ll_category));
        ShopSearchFragment2 classes = shown(search, ShopSearchFragment2.class);
        RecyclerView tree = (RecyclerView) classes.getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> tree.getAdapter().getItemCount() > 40);
        AppHarness.settle(500);
        tree.scrollToPosition(0);
        // a class's last row of labels keeps its 8dp gap above the next class's title
        int next = find(tree, o -> o instanceof ExpandableCategoryHeaderItem && "有色金属".equals(((ExpandableCategoryHeaderItem) o).category.getString("text")));
        AppHarness.waitFor(() -> tree.findViewHolderForAdapterPosition(next) != null);
        assertEquals(DisplayUtils.dpToPx(search, 8), tree.findViewHolderForAdapterPosition(next).itemView.getTop()
                - tree.findViewHolderForAdapterPosition(next - 1).itemView.getBottom());
        clickText(tree, "废钢");
        results = shown(search, ShopSearchFragment.class);
        RecyclerView list2 = (RecyclerView) results.getView().findViewById(R.id.recycler_view);
        waitCount(list2, product, 1);
        // dropping the keyword label leaves the class: 重废钢, 轻薄料
        clickText(results.getView().findViewById(R.id.keywords_recycler_view), "重废 ×");
        waitCount(list2, product, 2);
        // the class picker narrows to one child class
        AppHarness.click(results.getView().findViewById(R.id.fl_category));
        CategoryPickerFragment picker = (CategoryPickerFragment) search.getFragmentManager()
                .findFragmentByTag(CategoryPickerFragment.class.getName());
        clickText(picker.getDialog().getWindow().getDecorView(), "轻薄料");
        waitCount(list2, product, 1);
        waitText(list2, "轻薄料 厚度3毫米以下 江苏");
    }

    /** Job 23: a shop's reputation, from the shop's "more" menu. */
    @Test
    public void shopReputation() throws Exception {
        Activity search = openShopList("废钢");
        MemberDetailFragment shop = openShop(search);
        AppHarness.click(shop.getView().findViewById(R.id.fl_more));
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText(menu.getContentView(), "店铺点评");
        ShopHonourFragment honour = shown(search, ShopHonourFragment.class);
        RecyclerView list = (RecyclerView) honour.getView().findViewById(R.id.recycler_view);
        // the rates member 1's shop received (on its product 1), seen by a visitor
        waitCount(list, com.ixmenia.saleproduct.MyProductRateItem.class, 2);
        waitText(list, "张三废钢回收站");
        waitText(list, "货真价实，发货快");
        // a visitor who hasn't collected the shop is offered to collect it
        assertEquals("收藏", ((ShopHonourHeaderItem.ViewHolder) list.findViewHolderForAdapterPosition(1)).tvCollection.getText().toString());
    }

    /** Whether the stand-in keeps follower -> idol. */
    private boolean follows(long follower, long idol) {
        for (Object o : JSON.parseArray(backend.state("relations"))) {
            JSONObject r = (JSONObject) o;
            if (r.getLongValue("follower_id") == follower && r.getLongValue("idol_id") == idol) return true;
        }
        return false;
    }

    /** Job 24 (member 2): follow a shop, its followers, whom it follows, and unfollow from that list. */
    @Test
    public void followMembers() throws Exception {
        AppHarness.logIn("13800000002", "123456");
        Activity search = openShopList("王五");
        MemberDetailFragment shop = openShop(search);
        RecyclerView rows = (RecyclerView) shop.getView().findViewById(R.id.recycler_view);
        assertTrue(!follows(2, 3));
        clickText(rows, "收藏");
        waitText(rows, "已收藏");
        assertTrue(follows(2, 3));
        waitText(rows, "粉丝：1");
        clickText(rows, "粉丝：1");
        com.ixmenia.usercenter.RelatedUsersFragment fans = shown(search, com.ixmenia.usercenter.RelatedUsersFragment.class);
        waitText(fans.getView(), "王五的粉丝");
        RecyclerView fanList = (RecyclerView) fans.getView().findViewById(R.id.recycler_view);
        waitText(fanList, "李四");
        AppHarness.click(fans.getView().findViewById(R.id.btn_back));
        shown(search, MemberDetailFragment.class);
        clickText(rows, "关注：1");
        com.ixmenia.usercenter.RelatedUsersFragment idols = shown(search, com.ixmenia.usercenter.RelatedUsersFragment.class);
        RecyclerView idolList = (RecyclerView) idols.getView().findViewById(R.id.recycler_view);
        waitText(idolList, "张三");
        assertTrue(follows(2, 1));
        AppHarness.click(idolList.findViewHolderForAdapterPosition(find(idolList, o -> o instanceof com.ixmenia.usercenter.RelatedUserListItem)).itemView.findViewById(R.id.btn_follow));
        AppHarness.waitFor(() -> !follows(2, 1));
    }

    /** Logged in as member 1: the user centre tab, then its "站内信息" slot (the message centre). */
    private Activity openMessageCenter() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_user));
        View centre = AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class).getView();
        clickText(centre, "站内信息");
        shown(main, com.ixmenia.message.MessageCenterFragment.class);
        return main;
    }

    /** Job 25 (member 1): a conversation from the message centre, its history, and a sent message. */
    @Test
    public void chatWithMember() throws Exception {
        Activity main = openMessageCenter();
        RecyclerView partners = (RecyclerView) AppHarness.top(main).getView().findViewById(R.id.recycler_view);
        clickText(partners, "李四");
        com.ixmenia.message.ChatFragment chat = shown(main, com.ixmenia.message.ChatFragment.class);
        RecyclerView talk = (RecyclerView) chat.getView().findViewById(R.id.recycler_view);
        waitText(talk, "价格能优惠吗？");
        int before = stored("chats", "receiver", 2);
        ((EditText) chat.getView().findViewById(R.id.edt_inputer)).setText("明天来看货");
        AppHarness.click(chat.getView().findViewById(R.id.rl_send));
        AppHarness.waitFor(() -> stored("chats", "receiver", 2) == before + 1);
        assertTrue(backend.state("chats").contains("明天来看货"));
        waitText(talk, "明天来看货");
    }

    /** Job 26 (member 1): the system messages, from the message centre's first row. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void readSystemMessages() throws Exception {
        // the text's lines as a phone lays them out: native graphics
        AppHarness.loadNativeGraphics();
        Activity main = openMessageCenter();
        RecyclerView partners = (RecyclerView) AppHarness.top(main).getView().findViewById(R.id.recycler_view);
        waitText(partners, "王五");
        waitText(partners.findViewHolderForAdapterPosition(0).itemView, "示例系统官方账号");
        clickRow(partners, 0);
        com.ixmenia.message.MessageFragment messages = shown(main, com.ixmenia.message.MessageFragment.class);
        RecyclerView list = (RecyclerView) messages.getView().findViewById(R.id.recycler_view);
        // the two messages to everyone and the one to member 1
        String approved = "您发布的供求信息“求购光亮铜50吨”已通过审核，已在供求信息中展示";
        waitText(list, approved);
        waitText(list, "欢迎使用，完善资料可以获得更多商机");
        waitText(list, "平台服务升级完成");
        // the two-line message's box ends at the row's bottom padding, as MessageItem counts the row, and holds its text
        android.widget.TextView message = AppHarness.findText(list, approved);
        View row = (View) message.getParent();
        assertEquals(2, message.getLineCount());
        assertEquals(row.getHeight() - row.getPaddingBottom(), message.getBottom());
        assertEquals(message.getHeight() - message.getPaddingTop() - message.getPaddingBottom(), message.getLayout().getHeight());
    }

    /** Chat rules: an empty or an over-long message is refused on screen and nothing is sent. */
    @Test
    public void chatRefusesEmptyAndLongMessages() throws Exception {
        Activity main = openMessageCenter();
        clickText(AppHarness.top(main).getView().findViewById(R.id.recycler_view), "王五");
        com.ixmenia.message.ChatFragment chat = shown(main, com.ixmenia.message.ChatFragment.class);
        waitText(chat.getView().findViewById(R.id.recycler_view), "打包机需要吗？");
        int before = JSON.parseArray(backend.state("chats")).size();
        EditText input = (EditText) chat.getView().findViewById(R.id.edt_inputer);
        input.setText("   ");
        AppHarness.click(chat.getView().findViewById(R.id.rl_send));
        assertEquals("信息内容不能为空！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 201; i++) longText.append('货');
        input.setText(longText);
        AppHarness.click(chat.getView().findViewById(R.id.rl_send));
        assertEquals("信息内容不能超过200汉字！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        AppHarness.settle(500);
        assertEquals(before, JSON.parseArray(backend.state("chats")).size());
    }

    /** Member rules: a visitor's follow tap opens the login screen; the owner can't chat with his own shop. */
    @Test
    public void followNeedsLoginAndOwnShopRefusesChat() throws Exception {
        Activity search = openShopList("废钢");
        MemberDetailFragment shop = openShop(search);
        clickText(shop.getView().findViewById(R.id.recycler_view), "收藏");
        Intent login = shadowOf(search).getNextStartedActivity();
        assertEquals(com.ixmenia.login.LoginOverlayerActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(4, JSON.parseArray(backend.state("relations")).size());

        AppHarness.logIn("13800000001", "123456");
        search = openShopList("废钢");
        shop = openShop(search);
        AppHarness.click(shop.getView().findViewById(R.id.fl_more));
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "联系店主");
        assertEquals("操作非法, 该店铺为当前用户的店铺！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        AppHarness.settle(500);
        assertTrue(AppHarness.top(search) instanceof MemberDetailFragment);
    }
}
