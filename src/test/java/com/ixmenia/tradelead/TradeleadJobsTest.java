/*
 * Drives the trade-lead screens from the app's launch under Robolectric and checks both what they
 * show and what the backend keeps. Small helpers do the driving: row scrolls a list and forces a
 * fixed layout so a position gets a view holder, leads and ids reduce an adapter to lead ids in
 * screen order, and helpers built on AppHarness.waitFor (expect, pick, openFilter, openLead) poll
 * until data or animations have settled. Each test logs in where a member is needed, then steps
 * from the home tabs through lists, filters, detail, editor and "my publications", reading
 * backend.state tables as JSON arrays to confirm what a click saved.
 */
package com.ixmenia.tradelead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.home.ServicesItem;
import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4-7: trade leads, from the app's start. */
public class TradeleadJobsTest extends AppTestBase {

    /** The view holder of an adapter row, scrolled into view. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Scrolling only asks for a position; idle runs the pending main-looper work, and the
        // explicit 1080x1920 measure and layout bind the rows there, since a list that was never
        // laid out has no holders. The result is still null if the row falls outside that area.
        list.scrollToPosition(position);
        AppHarness.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The leads a list shows. */
    static List<JSONObject> leads(FlexibleAdapter<?> adapter) {
        // Only TradeleadItem and MyPublishItem rows count; headers, footers and load-more rows are
        // skipped, so the list's order is the leads' order on screen.
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof TradeleadItem) out.add(((TradeleadItem) adapter.getItem(i)).json);
            if (adapter.getItem(i) instanceof MyPublishItem) out.add(((MyPublishItem) adapter.getItem(i)).tradelead);
        }
        return out;
    }

    /**
     * Index of the first row of the given class, or -1 if there is none; callers wait for a value
     * of at least 0 before using it.
     */
    static int position(FlexibleAdapter<?> adapter, Class<?> type) {
        for (int i = 0; i < adapter.getItemCount(); i++) if (type.isInstance(adapter.getItem(i))) return i;
        return -1;
    }

    /** Opens the home tile "钢铁" and waits for its lead list. */
    TradeleadListFragment openSteelLeads(Activity main) throws Exception {
        final RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
        final FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) home.getAdapter();
        // The home list is filled asynchronously, so the services tile row may not exist yet.
        AppHarness.waitFor(() -> position(adapter, ServicesItem.class) >= 0);
        ServicesItem.ViewHolder tiles = (ServicesItem.ViewHolder) row(home, position(adapter, ServicesItem.class));
        AppHarness.click(tiles.llServiceR);
        final TradeleadListFragment list = AppHarness.waitForTop(main, TradeleadListFragment.class);
        // Returns only once the first page holds at least one lead, so callers can compare ids at
        // once.
        AppHarness.waitFor(() -> leads(list.adapter).size() > 0);
        return list;
    }

    /** Clicks the row of a list that shows the text. */
    static void clickRow(RecyclerView list, String text) {
        // Every row is laid out through row() before its text is searched, so rows off screen are
        // found too; the first match is clicked, so a text shown on several rows hits only the
        // topmost.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (holder != null && AppHarness.findText(holder.itemView, text) != null) {
                AppHarness.click(holder.itemView);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static List<Long> ids(List<JSONObject> rows) {
        List<Long> out = new ArrayList<>();
        // getLongValue gives 0 for a missing id, so such a row shows up as 0 in the list.
        for (JSONObject row : rows) out.add(row.getLongValue("id"));
        return out;
    }

    /** Opens a filter tab and waits until its rows are shown. */
    static RecyclerView openFilter(final TradeleadListFragment list, int tab, final int rows) throws Exception {
        // The fragment's animating flag is polled before the click and again after it, so the tab
        // is clicked only between animations and the panel is returned once it has stopped and
        // holds exactly rows items, e.g. 9 for the price tab.
        AppHarness.waitFor(() -> !list.animating);
        AppHarness.click(list.getView().findViewById(tab));
        // One filter list serves every tab, so it is looked up after the click.
        final RecyclerView panel = (RecyclerView) list.getView().findViewById(R.id.filter_recycler_view);
        AppHarness.waitFor(() -> !list.animating && panel.getAdapter().getItemCount() == rows);
        return panel;
    }

    /** Waits for the list to show the given leads. */
    static void expect(final TradeleadListFragment list, Long... expected) throws Exception {
        final List<Long> want = java.util.Arrays.asList(expected);
        try {
            // A timeout is turned into assertEquals, so a failure reports the wanted and the shown
            // ids; List.equals compares by position, so order matters as much as membership.
            AppHarness.waitFor(() -> !list.animating && ids(leads(list.adapter)).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, ids(leads(list.adapter)));
        }
    }

    @Test
    public void browseTradeleads() throws Exception {
        // the location the app stored at its last fix (LocationHelper), in Suzhou
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("loginaddress", "江苏省苏州市吴中区")
                .putFloat("longitude", 120.62f).putFloat("latitude", 31.32f).commit();
        // The location is committed before launch, so it is in place when the app first reads it.
        Activity main = AppHarness.launch().get();

        // "guess you like": the home footer opens the whole list
        final InterestedFragment interested = openInterested(main);
        AppHarness.waitFor(() -> leads(interested.adapter).size() == 12);
        // Back, then the main tab on top, so the steel tile is clicked from the home screen.
        back(main);
        AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class);

        // the steel tile: steel leads, newest first
        TradeleadListFragment list = openSteelLeads(main);
        // Each later step that clears a filter with "不限" or "全国" expects this same list, showing
        // the unfiltered query comes back.
        expect(list, 1L, 2L, 6L, 11L);
        // price 1500-2000
        clickRow(openFilter(list, R.id.fl_filter_price, 9), "1500-2000元");
        expect(list, 6L);
        clickRow(openFilter(list, R.id.fl_filter_price, 9), "不限");
        expect(list, 1L, 2L, 6L, 11L);
        // area: the stored city first
        RecyclerView areas = openFilter(list, R.id.fl_filter_area, list.areas.size() + 1);
        assertEquals("苏州市", list.areas.get(0).name);
        clickRow(areas, "苏州市");
        expect(list, 1L, 2L);
        clickRow(openFilter(list, R.id.fl_filter_area, list.areas.size() + 1), "全国");
        expect(list, 1L, 2L, 6L, 11L);
        // more: nearby, within 6000 m of the stored location
        RecyclerView more = openFilter(list, R.id.fl_filter_more, 5);
        ((TradeleadListSliderValueItem.ViewHolder) row(more, 0)).seekBar.setProgress(50);
        // The slider in row 0 is set to progress 50, the 6000 m radius named above, and the button
        // in the footer, row 4 of the five, applies it.
        AppHarness.click(((TradeleadListOtherFilterFooterItem.ViewHolder) row(more, 4)).btnFilter);
        expect(list, 1L, 2L);
        // category: 废钢 > 重废
        RecyclerView categories = openFilter(list, R.id.fl_filter_category, 26);
        clickRow(categories, "废钢");
        final RecyclerView children = (RecyclerView) list.getView().findViewById(R.id.filter_child_recycler_view);
        // The child classes fill a second list only after a parent class is clicked, so it is
        // awaited before picking "重废".
        AppHarness.waitFor(() -> children.getAdapter().getItemCount() > 0);
        clickRow(children, "重废");
        expect(list, 1L);
    }

    /** Opens "guess you like" from the home footer and waits for its leads. */
    static InterestedFragment openInterested(Activity main) throws Exception {
        final RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
        final FlexibleAdapter<?> homeAdapter = (FlexibleAdapter<?>) home.getAdapter();
        // ActionFooterItem is the home footer row; its item view is what opens "guess you like".
        AppHarness.waitFor(() -> position(homeAdapter, com.ixmenia.commonitem.ActionFooterItem.class) >= 0);
        AppHarness.click(row(home, position(homeAdapter, com.ixmenia.commonitem.ActionFooterItem.class)).itemView);
        final InterestedFragment interested = AppHarness.waitForTop(main, InterestedFragment.class);
        AppHarness.waitFor(() -> leads(interested.adapter).size() > 0);
        return interested;
    }

    /** Clicks the lead's row in a list and waits for its detail screen, loaded from the server. */
    static TradeleadDetailFragment openLead(Activity main, InterestedFragment from, long id) throws Exception {
        FlexibleAdapter<?> adapter = ((InterestedFragment) from).adapter;
        RecyclerView list = (RecyclerView) from.getView().findViewById(R.id.recycler_view);
        // The first TradeleadItem with the id is clicked; if none matches nothing is clicked and
        // the wait below times out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof TradeleadItem && ((TradeleadItem) adapter.getItem(i)).json.getLongValue("id") == id) {
                AppHarness.click(row(list, i).itemView);
                break;
            }
        }
        final TradeleadDetailFragment detail = AppHarness.waitForTop(main, TradeleadDetailFragment.class);
        // The detail screen takes the clicked row's lead at once, so the id is right before any
        // server reply.
        assertEquals(id, detail.tradelead.getLongValue("id"));
        // The key full_class_name is taken as the sign that the server's copy has arrived, and the
        // loading dialog must be gone too; then 700 ms let the push animation end.
        AppHarness.waitFor(() -> detail.tradelead.containsKey("full_class_name") && !com.solbetec.widget.dialog.indicator.LoadingDialogFragment.isLoadingShowing(main));
        AppHarness.settle(700);
        return detail;
    }

    /** Presses the top screen's back button once its push has settled. */
    static void back(Activity main) throws Exception {
        // Settling first lets the top screen's push finish before it is read; the back control is
        // btn_back where the screen has one, else fl_back.
        AppHarness.settle(500);
        View top = AppHarness.top(main).getView();
        AppHarness.click(top.findViewById(top.findViewById(R.id.btn_back) != null ? R.id.btn_back : R.id.fl_back));
    }

    /**
     * First laid-out row whose view holder is of the given class; null holders are not instances
     * and are passed over, and no match fails the test.
     */
    static <H> H holder(RecyclerView list, Class<H> type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = row(list, i);
            if (type.isInstance(h)) return type.cast(h);
        }
        throw new AssertionError("no row of " + type.getSimpleName());
    }

    @Test
    public void readTradelead() throws Exception {
        // Member 1 is logged in before launch, so the call, collect and message steps act as that
        // member.
        AppHarness.logIn("13800000001", "123456");
        final Activity main = AppHarness.launch().get();
        InterestedFragment interested = openInterested(main);

        // lead 3: a photo, an audio clip, a location, by member 2
        TradeleadDetailFragment detail = openLead(main, interested, 3);
        RecyclerView rows = (RecyclerView) detail.getView().findViewById(R.id.recycler_view);
        TradeleadDetailItem.ViewHolder content = holder(rows, TradeleadDetailItem.ViewHolder.class);
        assertEquals("求购光亮铜10吨，价格面议，上门收货", content.tvContent.getText().toString());
        // photo
        com.ixmenia.commonitem.GalleryHeaderItem.ViewHolder gallery = holder(rows, com.ixmenia.commonitem.GalleryHeaderItem.ViewHolder.class);
        // The gallery's first page is clicked; the gallery activity is then built from the intent,
        // which checks it starts without throwing.
        AppHarness.click(gallery.pager.findViewHolderForAdapterPosition(0).itemView);
        Intent photos = shadowOf(main).getNextStartedActivity();
        assertEquals(com.solbetec.widget.photogallery.PhotoGalleryActivity.class.getName(), photos.getComponent().getClassName());
        Robolectric.buildActivity(com.solbetec.widget.photogallery.PhotoGalleryActivity.class, photos).setup();
        // audio (the device's player is Robolectric's: it is told the clip's length)
        for (Object m : detail.tradelead.getJSONArray("medias")) {
            android.net.Uri uri = android.net.Uri.parse(backend.baseUrl() + ((JSONObject) m).getString("url"));
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(main, uri),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        AppHarness.click(holder(rows, TradeleadDetailItem.ViewHolder.class).flAudio);
        android.app.DialogFragment audio = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag(com.solbetec.media.player.AudioPlayerDialog.class.getName());
        // The dialog's audio_uri must point under the backend's "api/" path, so the clip is
        // streamed from the server.
        assertTrue(audio.getArguments().getParcelable("audio_uri").toString().startsWith(backend.baseUrl() + "api/"));
        audio.dismiss();
        // map
        AppHarness.click(holder(rows, TradeleadDetailLocationItem.ViewHolder.class).btnMap);
        AppHarness.waitForTop(main, com.ixmenia.location.MarketInfoMapFragment.class);
        back(main);
        AppHarness.waitForTop(main, TradeleadDetailFragment.class);
        // call: the confirm dialog, then the dialler
        shadowOf(main.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        AppHarness.click(detail.getView().findViewById(R.id.ll_telephone));
        android.app.DialogFragment confirm = (android.app.DialogFragment) detail.getFragmentManager()
                .findFragmentByTag(com.solbetec.widget.dialog.alert.AlertDialogFragment.class.getName());
        AppHarness.click(((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://13800000002", call.getDataString());
        // collect
        final TradeleadDetailFragment shown = detail;
        AppHarness.click(detail.getView().findViewById(R.id.fl_collect));
        // Both the lead's collect_flag and the backend's collects table must change before the
        // label is read, so the label check sees the finished request.
        AppHarness.waitFor(() -> shown.tradelead.getIntValue("collect_flag") == 1 && backend.state("collects").contains("\"1:2:3\""));
        assertEquals("已收藏", ((android.widget.TextView) detail.getView().findViewById(R.id.tv_collect)).getText().toString());
        // message
        AppHarness.click(detail.getView().findViewById(R.id.ll_message));
        AppHarness.waitForTop(main, com.ixmenia.message.ChatFragment.class);
        back(main);
        AppHarness.waitForTop(main, TradeleadDetailFragment.class);
        // related leads: lead 12, of the same class family
        AppHarness.click(holder(rows, TradeleadDetailRelatedItem.ViewHolder.class).itemView);
        // The related row opens another detail screen for lead 12 on top of this one.
        AppHarness.waitFor(() -> AppHarness.top(main) instanceof TradeleadDetailFragment && ((TradeleadDetailFragment) AppHarness.top(main)).tradelead.getLongValue("id") == 12);
        back(main);
        // Back from lead 12 must land on the original instance, not a fresh detail screen; the
        // next back returns to "guess you like".
        AppHarness.waitFor(() -> AppHarness.top(main) == shown);
        back(main);

        // lead 5 has a video, played from the server
        rows = (RecyclerView) openLead(main, AppHarness.waitForTop(main, InterestedFragment.class), 5).getView().findViewById(R.id.recycler_view);
        // The video row starts a player activity whose data URI must point under the backend's
        // "api/" path.
        AppHarness.click(holder(rows, TradeleadDetailItem.ViewHolder.class).flPlayer);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertTrue(video.getData().toString().startsWith(backend.baseUrl() + "api/"));
        Activity player = Robolectric.buildActivity(com.solbetec.media.player.ExoPlayerActivity.class, video).setup().get();
        // The play button shows "暂停" right after setup, so playback has begun.
        assertEquals("暂停", ((android.widget.TextView) player.findViewById(R.id.tv_play)).getText().toString());
    }

    /** Waits for a screen on top, then clicks its list row that shows the text. */
    static <F extends Fragment> F pick(Activity host, Class<F> screen, final String text) throws Exception {
        // The wait only checks that some row shows the text; after 400 ms of settling, clickRow
        // scans again and clicks the first match.
        final F f = AppHarness.waitForTop(host, screen);
        final RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder h = row(list, i);
                if (h != null && AppHarness.findText(h.itemView, text) != null) return true;
            }
            return false;
        });
        AppHarness.settle(400);
        clickRow(list, text);
        return f;
    }

    /** The editor's row at an adapter position. */
    static RecyclerView.ViewHolder editorRow(TradeleadEditFragment editor, int position) {
        return row((RecyclerView) editor.getView().findViewById(R.id.recycler_view), position);
    }

    /** Types into the editor's text row. */
    static void type(TradeleadEditFragment editor, int position, String text) {
        // Only setText is used: no editor action is sent, so the text reaches the editor through
        // its own text handling.
        android.widget.EditText field = (android.widget.EditText) editorRow(editor, position).itemView.findViewById(R.id.editor);
        field.setText(text);
    }

    /** Waits until the editor is back on top. */
    static TradeleadEditFragment editorBack(Activity edit) throws Exception {
        // The picker's pop animation settles first; the editor is looked up again because
        // waitForTop returns whatever fragment is on top.
        AppHarness.settle(500);
        return AppHarness.waitForTop(edit, TradeleadEditFragment.class);
    }

    @Test
    public void publishTradelead() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_publish));
        // the publish tab: 钢铁 > 废钢 > 重废
        final RecyclerView tab = (RecyclerView) main.findViewById(R.id.bjxx_frame_container).findViewById(R.id.recycler_view);
        // The publish tab is filled asynchronously; more than eight rows means the category list
        // has loaded.
        AppHarness.waitFor(() -> tab.getAdapter() != null && tab.getAdapter().getItemCount() > 8);
        clickRow(tab, "钢铁");
        pick(main, com.ixmenia.publish.PublishCategoryFragment.class, "废钢");
        // Both picks wait for the same fragment class, so without this pause the second pick could
        // find the first category screen still on top.
        AppHarness.settle(500);
        pick(main, com.ixmenia.publish.PublishCategoryFragment.class, "重废");
        // Picking the last class level starts the editor in a new activity.
        Intent start = shadowOf(main).getNextStartedActivity();
        Activity edit = AppHarness.follow(start);
        TradeleadEditFragment editor = AppHarness.waitForTop(edit, TradeleadEditFragment.class);

        // 求购, price per kilogram, weight, phone, text, area, delivery
        AppHarness.click(editorRow(editor, 1).itemView);
        pick(edit, com.ixmenia.system.SelectSystemDataFragment.class, "求购");
        editor = editorBack(edit);
        type(editor, 2, "3");
        AppHarness.click(editorRow(editor, 2).itemView.findViewById(R.id.btn_action));
        pick(edit, com.ixmenia.system.SelectSystemDataFragment.class, "元/公斤");
        editor = editorBack(edit);
        type(editor, 3, "45");
        type(editor, 4, "13912345678");
        type(editor, 5, "求购重废45吨，现款");
        AppHarness.click(editorRow(editor, 9).itemView);
        pick(edit, com.ixmenia.system.SelectAreaFragment.class, "江苏省");
        pick(edit, com.ixmenia.system.SelectAreaFragment.class, "苏州市");
        pick(edit, com.ixmenia.system.SelectAreaFragment.class, "相城区");
        // The area picker needs btn_done after the district; the district pick alone does not
        // return to the editor.
        AppHarness.click(AppHarness.top(edit).getView().findViewById(R.id.btn_done));
        editor = editorBack(edit);
        AppHarness.click(editorRow(editor, 10).itemView);
        pick(edit, com.ixmenia.system.SelectSystemDataFragment.class, "送货上门");
        editor = editorBack(edit);

        // a photo: the picker returns a file, the editor uploads it in chunks
        AppHarness.click(editorRow(editor, 6).itemView.findViewById(R.id.ib_add_file));
        // The file selector is started for a result, so the test makes the returned list itself
        // instead of running the selector.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(com.solbetec.fileselector.FileSelectorActivity.class.getName(), picker.getComponent().getClassName());
        java.io.File photo = new java.io.File(edit.getCacheDir(), "scrap.jpg");
        // 100000 random bytes from seed 1 give the same file on every run; the editor only uploads
        // the bytes, so they need not form a real image.
        byte[] bytes = new byte[100000];
        new java.util.Random(1).nextBytes(bytes);
        java.nio.file.Files.write(photo.toPath(), bytes);
        ArrayList<com.solbetec.media2.MediaFile> chosen = new ArrayList<>();
        chosen.add(new com.solbetec.media2.MediaFile("scrap.jpg", photo.getPath(), null, null, (byte) 1, photo.length(), 0, 800, 600));
        // Delivers RESULT_OK with the "select_list" extra to the editor as if the selector had
        // returned.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("select_list", chosen));
        final TradeleadEditFragment shown = editor;
        // The photo counts as uploaded only once its entry has a server id above 0; publishing
        // earlier would send no attachment.
        AppHarness.waitFor(() -> shown.images.size() == 1 && shown.images.get(0).id > 0);

        AppHarness.click(edit.findViewById(R.id.btn_publish));
        // On a successful publish the editor's activity finishes itself.
        AppHarness.waitFor(edit::isFinishing);
        JSONArray leads = JSON.parseArray(backend.state("leads"));
        // The new lead is the last row of the leads table.
        JSONObject lead = leads.getJSONObject(leads.size() - 1);
        assertEquals("求购重废45吨，现款", lead.getString("content"));
        // The numeric fields are the server's codes for the choices made above; price 3 and the
        // text come straight from what was typed.
        assertEquals(123, lead.getIntValue("class_id"));
        assertEquals(2, lead.getIntValue("type"));
        assertEquals(2, lead.getIntValue("deliver_mode"));
        assertEquals(16, lead.getIntValue("price_unit"));
        assertEquals(3, lead.getIntValue("price"));
        assertEquals(320507, lead.getIntValue("area_id"));
        assertEquals(1, lead.getIntValue("member_id"));
        final long id = lead.getLongValue("id");
        // The uploaded photo must be stored with related_id set to the new lead's id, tying the
        // attachment to it.
        assertTrue(backend.state("attachments").contains("\"related_id\":" + id));

        // the new lead is found by "my publications", the 钢铁 list and the search
        for (int i = 0; i < 2; i++) back(main);
        AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class);
        assertEquals(id, leads(openMyPublish(main).adapter).get(0).getLongValue("id"));
        back(main);
        AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class);
        AppHarness.click(main.findViewById(R.id.rl_home));
        TradeleadListFragment list = openSteelLeads(main);
        assertEquals(id, leads(list.adapter).get(0).getLongValue("id"));
        // also under its city, the member's own area that the area filter offers first
        clickRow(openFilter(list, R.id.fl_filter_area, list.areas.size() + 1), "苏州市");
        // The new lead comes first, then leads 1 and 2, the same Suzhou leads browseTradeleads
        // sees.
        expect(list, id, 1L, 2L);
        back(main);
        AppHarness.waitForTop(main, com.ixmenia.ixmenia.MainTabFragment.class);
        AppHarness.click(main.findViewById(R.id.rl_search));
        Activity search = AppHarness.follow(shadowOf(main).getNextStartedActivity());
        android.widget.EditText keyword = (android.widget.EditText) AppHarness.waitForTop(search, com.ixmenia.search.SearchFragment.class)
                .getView().findViewById(R.id.edt_search);
        keyword.setText("现款");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // down the trade-lead results, one class level at a time, to the list
        while (!(AppHarness.top(search) instanceof TradeleadListFragment)) {
            AppHarness.settle(500);
            final RecyclerView rows = (RecyclerView) AppHarness.top(search).getView().findViewById(R.id.recycler_view);
            AppHarness.waitFor(() -> position((FlexibleAdapter<?>) rows.getAdapter(), com.ixmenia.search.SearchRecordItem.class) >= 0);
            AppHarness.click(row(rows, position((FlexibleAdapter<?>) rows.getAdapter(), com.ixmenia.search.SearchRecordItem.class)).itemView);
        }
        final TradeleadListFragment found = AppHarness.waitForTop(search, TradeleadListFragment.class);
        expect(found, id);
    }

    /** Opens "my publications" from the publish tab and waits for its leads. */
    static MyPublishFragment openMyPublish(Activity main) throws Exception {
        AppHarness.click(main.findViewById(R.id.rl_publish));
        // The "my publications" button exists only once the publish tab's view is in place.
        AppHarness.waitFor(() -> main.findViewById(R.id.btn_my_publish) != null);
        AppHarness.click(main.findViewById(R.id.btn_my_publish));
        final MyPublishFragment mine = AppHarness.waitForTop(main, MyPublishFragment.class);
        AppHarness.waitFor(() -> leads(mine.adapter).size() > 0);
        AppHarness.settle(400);
        return mine;
    }

    /** The edit/delete bar under one of my leads. */
    static MyPublishFooterItem.ViewHolder footer(MyPublishFragment mine, long id) {
        // The edit/delete bar is its own MyPublishFooterItem row holding the lead, so the row is
        // matched by the lead's id and its holder laid out through row().
        RecyclerView list = (RecyclerView) mine.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < mine.adapter.getItemCount(); i++) {
            if (mine.adapter.getItem(i) instanceof MyPublishFooterItem
                    && ((MyPublishFooterItem) mine.adapter.getItem(i)).tradelead.getLongValue("id") == id) {
                return (MyPublishFooterItem.ViewHolder) row(list, i);
            }
        }
        throw new AssertionError("no lead " + id);
    }

    @Test
    public void manageMyTradeleads() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        final Activity main = AppHarness.launch().get();
        final MyPublishFragment mine = openMyPublish(main);
        // Member 1's leads in the order the list shows them.
        assertEquals(java.util.Arrays.asList(1L, 2L, 9L, 12L), ids(leads(mine.adapter)));

        // edit lead 2: new text and weight, kept by the server
        AppHarness.click(footer(mine, 2).btnEdit);
        Activity edit = AppHarness.follow(shadowOf(main).getNextStartedActivity());
        TradeleadEditFragment editor = AppHarness.waitForTop(edit, TradeleadEditFragment.class);
        // The editor opens with lead 2's stored data, so its text is the old one.
        assertEquals("中废80吨，品质稳定，可长期供货", editor.tradeLeadData.getString("content"));
        type(editor, 3, "90");
        type(editor, 5, "中废90吨，品质稳定");
        AppHarness.click(edit.findViewById(R.id.btn_publish));
        AppHarness.waitFor(edit::isFinishing);
        JSONObject lead = find(JSON.parseArray(backend.state("leads")), 2);
        assertEquals("中废90吨，品质稳定", lead.getString("content"));
        assertEquals(90, lead.getIntValue("weight"));
        // area_id was not touched in the editor; it must keep its stored value.
        assertEquals(320500, lead.getIntValue("area_id"));

        // delete lead 9 after the confirm dialog
        AppHarness.click(footer(mine, 9).btnDel);
        android.app.DialogFragment confirm = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag(com.solbetec.widget.dialog.alert.AlertDialogFragment.class.getName());
        AppHarness.click(((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The backend row goes first; the adapter is then awaited, since it is refreshed after the
        // server replies.
        AppHarness.waitFor(() -> find(JSON.parseArray(backend.state("leads")), 9) == null);
        expectLeads(mine.adapter, 1L, 2L, 12L);
        // the other leads keep their class header and their edit/delete bar
        assertEquals("OverscrollToRefreshItem " + String.join("", java.util.Collections.nCopies(3,
                "CommonSectionHeaderItem MyPublishItem MyPublishFooterItem ")) + "LoadMoreItem ", AppHarness.rowKinds(mine.adapter));
    }

    /**
     * First row of the JSON array with the id, or null if none has it.
     */
    static JSONObject find(JSONArray rows, long id) {
        for (int i = 0; i < rows.size(); i++) if (rows.getJSONObject(i).getLongValue("id") == id) return rows.getJSONObject(i);
        return null;
    }

    /**
     * Like expect, but for any adapter and with no animation check.
     */
    static void expectLeads(final FlexibleAdapter<?> adapter, Long... expected) throws Exception {
        final List<Long> want = java.util.Arrays.asList(expected);
        try {
            AppHarness.waitFor(() -> ids(leads(adapter)).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, ids(leads(adapter)));
        }
    }

    /** A member-only step sends a guest to the login screen; the editor refuses a lead missing what it checks. */
    @Test
    public void publishNeedsLoginAndCompleteLead() throws Exception {
        // No logIn here, so the app starts as a guest.
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_publish));
        final RecyclerView tab = (RecyclerView) main.findViewById(R.id.bjxx_frame_container).findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> tab.getAdapter() != null && tab.getAdapter().getItemCount() > 8);
        clickRow(tab, "物流信息");
        pick(main, com.ixmenia.publish.PublishCategoryFragment.class, "车辆运输");
        // The guest's pick opens the login screen instead of the editor.
        assertEquals(com.ixmenia.login.LoginOverlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppHarness.logIn("13800000001", "123456");
        // After logging in, the same category screen is still on top, so the same pick now opens
        // the editor.
        pick(main, com.ixmenia.publish.PublishCategoryFragment.class, "车辆运输");
        Activity edit = AppHarness.follow(shadowOf(main).getNextStartedActivity());
        TradeleadEditFragment editor = AppHarness.waitForTop(edit, TradeleadEditFragment.class);
        String before = backend.state("leads");
        // Each step types into one editor row and expects the next complaint, so the order
        // matters: text, then phone, price, weight and area are each missing in turn.
        String[][] steps = {{"5", "车辆运输，运费面议", "电话号码过短！"}, {"4", "13912345678", "请输入价格！"},
                {"2", "150", "请输入重量！"}, {"3", "30", "请选择所属区域！"}};
        AppHarness.click(edit.findViewById(R.id.btn_publish));
        // With every field empty, the description is the first thing the editor refuses.
        assertEquals("描述不能为空!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (String[] step : steps) {
            type(editor, Integer.parseInt(step[0]), step[1]);
            AppHarness.click(edit.findViewById(R.id.btn_publish));
            assertEquals(step[2], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        AppHarness.click(editorRow(editor, 9).itemView);
        pick(edit, com.ixmenia.system.SelectAreaFragment.class, "上海市");
        AppHarness.click(AppHarness.top(edit).getView().findViewById(R.id.btn_done));
        editor = editorBack(edit);
        AppHarness.click(edit.findViewById(R.id.btn_publish));
        // With the area set, the editor still refuses a lead without a photo or video.
        assertEquals("至少上传一张图片/一个视频！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The leads table's text is unchanged, so none of the refused publishes reached the
        // server.
        assertEquals(before, backend.state("leads"));
    }
}
