/*
 * Drives the bulletin and tender jobs against the test backend, through the app's own screens.
 * Each test logs in, launches the start screen, taps its way to a screen, then checks what is
 * shown and what the backend recorded. showRow and waitRow find a row in a recycled list by
 * scrolling it. openEditor, type and menu are steps the tests share. Checks on the backend poll,
 * because requests answer in the background.
 */
package com.ixmenia.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;
import com.ixmenia.system.BulletinFragment;

import com.solbetec.media.MediaJobsTest;

import org.junit.Test;

/** Jobs 27-29: bulletins and tenders, read, publish and managed from the app's start. */
public class BulletinJobsTest extends AppTestBase {

    /** Scrolls the list until a shown view has the text, and returns that view. */
    public static TextView showRow(RecyclerView list, String text) throws Exception {
        // The search runs over the whole list after each scroll, not only over row i, so an
        // earlier pass can find a row that is already shown. The result is null when no position
        // shows the text, which includes an empty adapter.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling binds and lays out a row that is off screen. The idle call lets that
            // layout run before findText looks, since only bound rows have views.
            list.scrollToPosition(i);
            AppHarness.idle();
            TextView found = AppHarness.findText(list, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static TextView waitRow(final RecyclerView list, final String text) throws Exception {
        // The condition repeats the whole scan until the text shows, and fails after ten seconds.
        // The view is then looked up again rather than kept, because a later scan may have
        // scrolled the list.
        AppHarness.waitFor(() -> showRow(list, text) != null);
        return showRow(list, text);
    }

    @Test
    public void readBulletinsAndTenders() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        // tenders: the home tile
        RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
        AppHarness.click(waitRow(home, "招标信息"));
        BulletinListFragment list = AppHarness.waitForTop(main, BulletinListFragment.class);
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.recycler_view);
        AppHarness.click(waitRow(rows, "废旧设备处置招标公告"));
        // showRow scrolls the whole list here, so the check also covers rows that are off screen.
        assertTrue(showRow(rows, "平台服务升级通知") == null);
        BulletinDetailFragment detail = AppHarness.waitForTop(main, BulletinDetailFragment.class);
        assertEquals("招标信息详情", ((TextView) detail.getView().findViewById(R.id.tv_title)).getText().toString());
        AppHarness.click(detail.getView().findViewById(R.id.fl_collection));
        // The backend's record is polled first and the label second. Both change only after the
        // background request answers.
        AppHarness.waitFor(() -> backend.state("collects").contains(":6:8\""));
        AppHarness.waitFor(() -> "已收藏".equals(((TextView) detail.getView().findViewById(R.id.tv_collection)).getText().toString()));
        // system bulletins: the user centre slot
        AppHarness.click(detail.getView().findViewById(R.id.btn_back));
        AppHarness.waitForTop(main, BulletinListFragment.class);
        AppHarness.click(list.getView().findViewById(R.id.btn_back));
        AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class);
        AppHarness.click(main.findViewById(R.id.rl_user));
        RecyclerView uc = (RecyclerView) AppHarness.top(main).getView().findViewById(R.id.recycler_view);
        AppHarness.click(waitRow(uc, "系统公告"));
        BulletinFragment sys = AppHarness.waitForTop(main, BulletinFragment.class);
        RecyclerView sysRows = (RecyclerView) sys.getView().findViewById(R.id.recycler_view);
        assertNotNull(waitRow(sysRows, "节假日客服安排"));
    }

    /** Opens the editor from the publish tab's tile, as a member. */
    public static Activity openEditor(Activity main, String tile) throws Exception {
        AppHarness.click(main.findViewById(R.id.rl_publish));
        RecyclerView tiles = (RecyclerView) AppHarness.top(main).getView().findViewById(R.id.recycler_view);
        AppHarness.click(waitRow(tiles, tile));
        // The tile starts a new activity, not a fragment. follow passes the intent through a
        // Parcel and starts it, holding background tasks until the window shows.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity editor = AppHarness.follow(intent);
        AppHarness.waitForTop(editor, BulletinEditFragment.class);
        return editor;
    }

    /**
     * row is the form's adapter position: the tests use 1 for the title and 2 for the content.
     * Scrolling and idling bind the row first, or findViewHolderForAdapterPosition would return
     * null.
     */
    static void type(RecyclerView form, int row, String text) {
        form.scrollToPosition(row);
        AppHarness.idle();
        ((EditText) form.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.editor)).setText(text);
    }

    @Test
    public void publishBulletinWithImages() throws Exception {
        MediaJobsTest.putImage("scrap1.png", 400, 300);
        MediaJobsTest.putImage("scrap2.png", 300, 300);
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        Activity editor = openEditor(main, "店铺公告");
        BulletinEditFragment edit = (BulletinEditFragment) AppHarness.top(editor);
        assertEquals("发布公告", ((TextView) edit.getView().findViewById(R.id.tv_title)).getText().toString());
        RecyclerView form = (RecyclerView) edit.getView().findViewById(R.id.recycler_view);
        type(form, 1, "库存铜线清仓公告");
        type(form, 2, "本店库存铜线两吨清仓处理，欢迎来电。");
        // the form, shorter than the screen, comes back to its top after a drag up
        AppHarness.drag(editor, form, 0, -600);
        AppHarness.settle(1500);
        assertEquals(0, form.findViewHolderForAdapterPosition(0).itemView.getTop());
        form.scrollToPosition(3);
        AppHarness.idle();
        // Row 3 holds the add-file button, and MediaJobsTest.pick chooses the two images put
        // above.
        AppHarness.click(form.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ib_add_file));
        MediaJobsTest.pick(editor, 2);
        assertEquals(2, edit.images.size());
        // Publishing waits until both images carry an id above zero, which is set in the
        // background.
        AppHarness.waitFor(() -> edit.images.get(0).id > 0 && edit.images.get(1).id > 0);
        AppHarness.click(edit.getView().findViewById(R.id.btn_publish));
        // The editor finishing marks that publishing completed.
        AppHarness.waitFor(editor::isFinishing);
        String rows = backend.state("bulletins");
        assertTrue(rows, rows.contains("库存铜线清仓公告"));
        // The state string is the message, so a failure prints what the backend holds.
        assertTrue(backend.state("attachments"), backend.state("attachments").contains("\"related_type\":3"));
    }

    /** Taps a choice of the row's menu (the action sheet the row's arrow opens). */
    static void menu(Activity activity, View row, String choice) throws Exception {
        AppHarness.click(row.findViewById(R.id.fl_arrow));
        // The action sheet is found by its tag, the class name of the sheet fragment.
        android.app.DialogFragment sheet = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment.class.getName());
        AppHarness.click(AppHarness.findText(sheet.getDialog().getWindow().getDecorView(), choice));
        // The 300 ms lets the sheet close and the chosen action run before the caller checks the
        // result.
        AppHarness.settle(300);
    }

    @Test
    public void manageMyBulletins() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_user));
        RecyclerView uc = (RecyclerView) AppHarness.top(main).getView().findViewById(R.id.recycler_view);
        AppHarness.click(waitRow(uc, "店铺公告"));
        MyBulletinFragment mine = AppHarness.waitForTop(main, MyBulletinFragment.class);
        RecyclerView rows = (RecyclerView) mine.getView().findViewById(R.id.recycler_view);
        // The text's view sits inside the row's layout. The loop climbs until the list's direct
        // child is reached, because that row view holds fl_arrow.
        View row = (View) waitRow(rows, "本站重废收购价格上调").getParent();
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        assertTrue(showRow(rows, "新到一批光亮铜") == null);
        menu(main, row, "查看");
        BulletinDetailFragment detail = AppHarness.waitForTop(main, BulletinDetailFragment.class);
        assertEquals("店铺公告详情", ((TextView) detail.getView().findViewById(R.id.tv_title)).getText().toString());
        AppHarness.click(detail.getView().findViewById(R.id.btn_back));
        AppHarness.waitForTop(main, MyBulletinFragment.class);
        menu(main, row, "删除");
        // The delete choice asks for confirmation in an alert found by its tag. The positive
        // button confirms it.
        android.app.DialogFragment alert = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag(com.solbetec.widget.dialog.alert.AlertDialogFragment.class.getName());
        AppHarness.click(((android.support.v7.app.AlertDialog) alert.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The backend must drop the bulletin first, then the reloaded list must lose it.
        AppHarness.waitFor(() -> !backend.state("bulletins").contains("本站重废收购价格上调"));
        AppHarness.waitFor(() -> showRow(rows, "本站重废收购价格上调") == null);
    }

    /** The editor refuses a bulletin with no title or a content under ten characters, and sends nothing. */
    @Test
    public void publishNeedsTitleAndContent() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        Activity editor = openEditor(main, "招标信息");
        BulletinEditFragment edit = (BulletinEditFragment) AppHarness.top(editor);
        assertEquals("发布招标", ((TextView) edit.getView().findViewById(R.id.tv_title)).getText().toString());
        // This snapshot is compared at the end, to show that neither refusal sent a request.
        String before = backend.state("bulletins");
        RecyclerView form = (RecyclerView) edit.getView().findViewById(R.id.recycler_view);
        // With both fields empty, the title check fails first, so its toast is the one shown.
        AppHarness.click(edit.getView().findViewById(R.id.btn_publish));
        assertEquals("标题长度过短!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(form, 1, "招标");
        // The content is nine characters, one under the minimum of ten. The two-character title
        // passes, so this time the content toast shows.
        type(form, 2, "九个字的招标内容。");
        AppHarness.click(edit.getView().findViewById(R.id.btn_publish));
        assertEquals("内容长度过短!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The editor must stay open after the time its toasts and any posted work take.
        AppHarness.settle(300);
        assertTrue(!editor.isFinishing());
        assertEquals(before, backend.state("bulletins"));
    }
}
