package com.ixmenia.marketinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;
import com.ixmenia.usercenter.MySubscribeFragment;

/** Jobs 12-15: comments and threads, my comments, sharing, subscriptions. */
public class MarketInfoCommunityJobsTest extends AppTestBase {

    /** From the home screen's "废钢价格" tile to the class list, once its slide-in has ended (taps are ignored during it). */
    private MarketInfoListFragment openScrapList(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        AppHarness.waitFor(() -> AppHarness.findText(root, "废钢价格") != null);
        AppHarness.click(AppHarness.findText(root, "废钢价格"));
        MarketInfoListFragment list = AppHarness.waitForTop(activity, MarketInfoListFragment.class);
        AppHarness.waitFor(() -> ((View) list.getView().getParent()).getTranslationX() == 0);
        return list;
    }

    /** From the home screen to the article with the given title. */
    private MarketInfoFragment openArticle(Activity activity, String title) throws Exception {
        View list = openScrapList(activity).getView();
        AppHarness.waitFor(() -> AppHarness.findText(list, title) != null);
        AppHarness.click(AppHarness.findText(list, title));
        return AppHarness.waitForTop(activity, MarketInfoFragment.class);
    }

    /** The "我的" tab, then the member-centre entry with the given title (scrolled into view). */
    private void openUserCenterEntry(Activity activity, String title) throws Exception {
        AppHarness.waitForTop(activity, com.ixmenia.ixmenia.MainTabFragment.class);
        AppHarness.click(activity.findViewById(R.id.rl_user));
        RecyclerView list = (RecyclerView) AppHarness.top(activity).getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount() && AppHarness.findText(list, title) == null; i++) {
                list.scrollToPosition(i);
                AppHarness.idle();
            }
            return AppHarness.findText(list, title) != null;
        });
        AppHarness.click(AppHarness.findText(list, title));
    }

    /** The nearest view around the text that holds the given id. */
    private static View rowOf(View root, String text, int id) throws Exception {
        AppHarness.waitFor(() -> AppHarness.findText(root, text) != null);
        View row = AppHarness.findText(root, text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    /** Opens the input layer, types the text and sends it. */
    private static void write(View page, String text) {
        AppHarness.click(page.findViewById(R.id.ll_rate));
        assertEquals(View.VISIBLE, page.findViewById(R.id.inputer_layer).getVisibility());
        ((EditText) page.findViewById(R.id.edt_inputer)).setText(text);
        AppHarness.click(page.findViewById(R.id.btn_send));
    }

    /** The stored row of the table whose field has the value. */
    private JSONObject row(String table, String field, Object value) {
        for (Object m : JSON.parseArray(backend.state(table))) {
            if (String.valueOf(value).equals(((JSONObject) m).getString(field))) return (JSONObject) m;
        }
        return null;
    }

    @Test
    public void commentOnArticleReadThreadAndReply() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity activity = AppHarness.launch().get();
        View page = openArticle(activity, "华东地区废钢价格行情").getView();
        AppHarness.waitFor(() -> "2".equals(((TextView) page.findViewById(R.id.tv_rate_number)).getText().toString()));

        AppHarness.click(page.findViewById(R.id.btn_rate));
        AppHarness.waitFor(() -> AppHarness.findText(page, "价格还会继续涨吗？") != null);
        write(page, "废钢后市看涨");
        AppHarness.waitFor(() -> backend.state("comments").contains("\"content\":\"废钢后市看涨\""));
        AppHarness.waitFor(() -> AppHarness.findText(page, "废钢后市看涨") != null
                && "3".equals(((TextView) page.findViewById(R.id.tv_rate_number)).getText().toString()));

        // the thread of the first comment: the comment, its reply, and a new reply
        AppHarness.click(rowOf(page, "价格还会继续涨吗？", R.id.ll_comment));
        View thread = AppHarness.waitForTop(activity, MarketinfoOpinionFragment.class).getView();
        AppHarness.waitFor(() -> AppHarness.findText(thread, "短期看还有上涨空间") != null);
        write(thread, "同意楼上");
        AppHarness.waitFor(() -> backend.state("comments").contains("\"content\":\"同意楼上\""));
        JSONObject reply = row("comments", "content", "同意楼上");
        assertEquals(1, reply.getIntValue("reference_id"));
        assertEquals(1, reply.getIntValue("article_id"));
        assertEquals("评论已发布!", ShadowToast.getTextOfLatestToast());
        // reopened, the thread's header counts both replies (from GetCommentDetail; the list's count is older)
        AppHarness.click(thread.findViewById(R.id.btn_back));
        AppHarness.waitForTop(activity, MarketInfoFragment.class);
        AppHarness.click(rowOf(page, "价格还会继续涨吗？", R.id.ll_comment));
        View again = AppHarness.waitForTop(activity, MarketinfoOpinionFragment.class).getView();
        AppHarness.waitFor(() -> AppHarness.findText(again, "回复(2)") != null);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void manageMyComments() throws Exception {
        // the text's lines as a phone lays them out: native graphics
        AppHarness.loadNativeGraphics();
        AppHarness.logIn("13800000001", "123456");
        Activity activity = AppHarness.launch().get();
        openUserCenterEntry(activity, "信息评论");
        View page = AppHarness.waitForTop(activity, MyMarketInfoFragment.class).getView();
        AppHarness.waitFor(() -> AppHarness.findText(page, "铜价涨得真快") != null);
        assertNotNull(AppHarness.findText(page, "短期看还有上涨空间"));
        // a comment of several lines is laid out as tall as its row counts it
        TextView text = (TextView) rowOf(page, row("comments", "id", 5).getString("content"), R.id.tv_content);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
        MyMarketInfoCommentItem item = (MyMarketInfoCommentItem) ((com.solbetec.flexibleadapter.FlexibleAdapter<?>) list.getAdapter()).getItem(list.getChildAdapterPosition((View) text.getParent()));
        assertTrue(text.getLineCount() > 3);
        assertEquals(item.measureContentHeight(activity), text.getHeight());

        deleteComment(activity, page, "铜价涨得真快");
        AppHarness.waitFor(() -> !backend.state("comments").contains("铜价涨得真快"));
        AppHarness.waitFor(() -> AppHarness.findText(page, "铜价涨得真快") == null);
        assertNotNull(AppHarness.findText(page, "短期看还有上涨空间"));

        // the other tab lists replies others wrote to my comments: none here
        AppHarness.click(page.findViewById(R.id.btn_received_comments));
        AppHarness.waitFor(() -> AppHarness.findText(page, "短期看还有上涨空间") == null);

        // no answer from the server: the comment stays listed
        AppHarness.click(page.findViewById(R.id.btn_my_comments));
        AppHarness.waitFor(() -> AppHarness.findText(page, "短期看还有上涨空间") != null);
        backend.stop();
        deleteComment(activity, page, "短期看还有上涨空间");
        AppHarness.settleAfterTasks(300);
        assertNotNull(AppHarness.findText(page, "短期看还有上涨空间"));
    }

    /** Taps "删除" in the menu of the comment's row, then confirms. */
    private static void deleteComment(Activity activity, View page, String text) throws Exception {
        AppHarness.click(rowOf(page, text, R.id.fl_arrow));
        DialogFragment sheet = (DialogFragment) activity.getFragmentManager().findFragmentByTag(
                com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment.class.getName());
        AppHarness.click(AppHarness.findText(sheet.getDialog().getWindow().getDecorView(), "删除"));
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag(
                com.solbetec.widget.dialog.alert.AlertDialogFragment.class.getName());
        ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void shareArticle() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        ActivityController<? extends Activity> main = AppHarness.launch();
        Activity activity = main.get();
        MarketInfoFragment article = openArticle(activity, "华东地区废钢价格行情");
        String[] targets = {"微信朋友圈", "微信好友", "微信收藏", "QQ好友", "QQ空间", "新浪微博"};
        for (String target : targets) {
            ShadowLog.clear();
            AppHarness.click(article.getView().findViewById(R.id.fl_share));
            DialogFragment sheet = (DialogFragment) article.getFragmentManager().findFragmentByTag(
                    com.solbetec.widget.dialog.actionsheet.ActionSheetDialogFragment.class.getName());
            View panel = sheet.getDialog().getWindow().getDecorView();
            AppHarness.waitFor(() -> AppHarness.findText(panel, target) != null);
            AppHarness.click(AppHarness.findText(panel, target));
            AppHarness.idle();
            assertFalse(sheet.getDialog() != null && sheet.getDialog().isShowing());
            if (target.startsWith("微信")) {
                // the WeChat SDK got the request (and, with no WeChat app here, refused it)
                boolean sent = false;
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) sent |= item.msg != null && item.msg.startsWith("sendReq");
                assertTrue(target, sent);
            } else if (target.startsWith("QQ")) {
                // the QQ stand-in answers done, and the app shows QQ's answer
                assertEquals("{\"ret\":0}", ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
        // Weibo answers through a new intent to the sharing activity
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), answer.getComponent().getClassName());
        main.newIntent(answer);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscribeToClasses() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity activity = AppHarness.launch().get();

        // follow from the class list: 华东废钢 (25) is followed, a tap unfollows it
        View list = openScrapList(activity).getView();
        Button subscribe = (Button) list.findViewById(R.id.btn_subscribe);
        AppHarness.waitFor(() -> "已订阅".equals(subscribe.getText().toString()));
        AppHarness.click(subscribe);
        AppHarness.waitFor(() -> "订阅栏目".equals(subscribe.getText().toString()));
        assertEquals("173", row("members", "id", 1).getString("pushcls_ids"));
        AppHarness.click(list.findViewById(R.id.btn_back));

        // my subscriptions: 华东废钢 is no longer ticked; ticking it subscribes again
        openUserCenterEntry(activity, "我的订阅");
        View page = AppHarness.waitForTop(activity, MySubscribeFragment.class).getView();
        View tick = rowOf(page, "华东废钢", R.id.iv_selected);
        assertEquals(View.GONE, tick.getVisibility());
        AppHarness.click(rowOf(page, "华东废钢", R.id.rl_container));
        AppHarness.waitFor(() -> row("members", "id", 1).getString("pushcls_ids").equals("173,25"));
        AppHarness.waitFor(() -> rowOf(page, "华东废钢", R.id.iv_selected).getVisibility() == View.VISIBLE);
    }

    @Test
    public void commentInputRulesAndFailedSend() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity activity = AppHarness.launch().get();
        View page = openArticle(activity, "华东地区废钢价格行情").getView();
        View send = page.findViewById(R.id.btn_send);
        EditText input = (EditText) page.findViewById(R.id.edt_inputer);
        AppHarness.click(page.findViewById(R.id.ll_rate));
        input.setText("   ");
        assertFalse(send.isEnabled());

        // 201 characters are refused on the spot, 200 would pass
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 201; i++) text.append('钢');
        input.setText(text);
        assertTrue(send.isEnabled());
        AppHarness.click(send);
        assertEquals("评论内容不得超过200汉字！", ShadowToast.getTextOfLatestToast());
        AppHarness.settle(300);
        assertFalse(backend.state("comments").contains("钢钢"));

        // no answer from the server: a failure, and the text stays for another try (sent, as a user
        // does, once the article's loading indicator is gone: the article takes no send while it shows)
        AppHarness.waitFor(() -> !LoadingDialogFragment.isLoadingShowing(activity));
        backend.stop();
        input.setText("稍后再发");
        AppHarness.click(send);
        AppHarness.waitFor(() -> "发布失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("稍后再发", input.getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.tv_rate_number)).getText().toString());
    }

    @Test
    public void visitorsAreSentToLogin() throws Exception {
        Activity activity = AppHarness.launch().get();
        View list = openScrapList(activity).getView();
        AppHarness.click(list.findViewById(R.id.btn_subscribe));
        assertEquals(com.ixmenia.login.LoginOverlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppHarness.click(list.findViewById(R.id.btn_back));
        openUserCenterEntry(activity, "信息评论");
        assertEquals(com.ixmenia.login.LoginOverlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppHarness.top(activity) instanceof MyMarketInfoFragment);
        assertEquals("25,173", row("members", "id", 1).getString("pushcls_ids"));
    }
}
