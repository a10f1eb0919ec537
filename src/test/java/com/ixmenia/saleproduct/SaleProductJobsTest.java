/*
 * Drives the sale-product screens through the UI from a fresh app launch, checking both what the
 * screens show and what the backend state records afterwards. Small helpers find rows in
 * FlexibleAdapter-backed RecyclerViews by adapter position or item class, follow a started intent
 * into the next activity, and dig EditTexts out of row views. searchProducts and openProduct chain
 * these into the path home search box → keyword → category levels → product list → product detail,
 * which most tests start from. Tests that act as a member call AppHarness.logIn before launching.
 * Most steps wait on a condition rather than a fixed delay because loading is asynchronous; the
 * settle pauses give animations or a second load time to finish before a check.
 */
package com.ixmenia.saleproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;
import com.ixmenia.saleproduct.rate.PublishSaleProductRateActivity;
import com.ixmenia.saleproduct.rate.SaleProductRateFragment;
import com.ixmenia.search.SearchCategoryFragment;
import com.ixmenia.search.SearchCategoryResultFragment;
import com.ixmenia.search.SearchFragment;
import com.ixmenia.system.SelectCategoryFragment;
import com.solbetec.fileselector.FileSelectorActivity;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.media2.MediaFile;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 16-20 (sale products), each from the app's start against the stand-in backend. */
public class SaleProductJobsTest extends AppTestBase {
    /**
     * Login used by every test that acts as a member; the records such a test creates are then
     * expected to carry member_id 1.
     */
    private static final String MEMBER = "13800000001";

    /** Starts the activity the given one asked for, as Android hands it over. */
    private static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow
        // for the same start finds nothing and fails this assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return AppHarness.follow(next);
    }

    /**
     * A RecyclerView binds holders only near the visible range, so the list is scrolled first and
     * the wait covers the layout pass; the returned itemView belongs to a holder that can be
     * rebound to another position once the list scrolls again.
     */
    private static View row(RecyclerView list, int i) throws Exception {
        list.scrollToPosition(i);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Linear scan returning the first adapter index whose item is an instance of the class, or -1
     * when none is; the list must already hold a FlexibleAdapter, since the cast is unchecked
     * beyond that.
     */
    private static int position(RecyclerView list, Class<?> type) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) return i;
        }
        return -1;
    }

    /** The first row holding an item of the given class, once loaded. */
    private static View rowOf(RecyclerView list, Class<?> type) throws Exception {
        // position is computed again after the wait, so if items were inserted in between the row
        // of the newer first match is returned.
        AppHarness.waitFor(() -> position(list, type) >= 0);
        return row(list, position(list, type));
    }

    /** Scrolls the list until a row shows the text, and clicks it. */
    private static void clickText(RecyclerView list, String text) throws Exception {
        // Stops as soon as the text is on screen or every position has been scrolled to; when the
        // text never appears, findText yields null and that null is what click receives.
        for (int i = 0; i < list.getAdapter().getItemCount() && AppHarness.findText(list, text) == null; i++) {
            list.scrollToPosition(i);
            AppHarness.settle(50);
        }
        AppHarness.click(AppHarness.findText(list, text));
    }

    /**
     * Depth-first search in child order, checking the view itself before its children; returns the
     * first EditText found or null when the subtree has none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.recycler_view);
    }

    /**
     * Joins every text under the view with "|", so an assertion can check that texts appear next
     * to each other, as "a|b", in the order AppHarness.texts gives them.
     */
    private static String shown(View root) {
        return String.join("|", AppHarness.texts(root));
    }

    /** Home search box, keyword, "商品信息", then the first class at each level down to a leaf. */
    private SaleProductListFragment searchProducts(String keyword) throws Exception {
        // Each call launches the app anew, so the search always starts from the home screen rather
        // than wherever an earlier call left off.
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_search));
        Activity search = follow(main);
        EditText edit = (EditText) AppHarness.waitForTop(search, SearchFragment.class).getView().findViewById(R.id.edt_search);
        edit.setText(keyword);
        // as a user does, search once the suggestions for the typed word have come
        AppHarness.settleAfterTasks(400);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View types = AppHarness.waitForTop(search, SearchCategoryFragment.class).getView();
        AppHarness.waitFor(() -> AppHarness.findText(types, "商品信息") != null);
        AppHarness.click(AppHarness.findText(types, "商品信息"));
        // Each category level lists child classes; clicking row 0 descends one level, and the loop
        // ends once the product list replaces the level screens on top.
        while (!(AppHarness.top(search) instanceof SaleProductListFragment)) {
            SearchCategoryResultFragment level = AppHarness.waitForTop(search, SearchCategoryResultFragment.class);
            AppHarness.click(row(list(level.getView()), 0));
            // Waiting for the top to change keeps the next pass from clicking row 0 of the level
            // that was just left.
            AppHarness.waitFor(() -> AppHarness.top(search) != level);
        }
        return AppHarness.waitForTop(search, SaleProductListFragment.class);
    }

    /** From the list of a search, the first product's page. */
    private ProductDetailFragment2 openProduct(String keyword) throws Exception {
        View page = searchProducts(keyword).getView();
        AppHarness.click(rowOf(list(page), MyProductItem.class));
        // The detail's rows and rating tab live in a child fragment inside fl_container, so
        // callers need that child to exist before looking at them.
        ProductDetailFragment2 detail = AppHarness.waitForTop((Activity) page.getContext(), ProductDetailFragment2.class);
        AppHarness.waitFor(() -> detail.getChildFragmentManager().findFragmentById(R.id.fl_container) != null);
        return detail;
    }

    /**
     * Values are compared through String.valueOf, so the integer 1 and the string "1" match alike;
     * returns the first matching row or null, and null is also how a deletion is confirmed.
     */
    private static JSONObject find(String rows, String key, Object value) {
        for (Object o : JSON.parseArray(rows)) {
            if (String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value))) return (JSONObject) o;
        }
        return null;
    }

    @Test
    public void browseProductsWithFilters() throws Exception {
        // the position the app stored at its last fix (LocationHelper), in Beijing, far from the Suzhou shop
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("loginaddress", "北京市东城区")
                .putFloat("longitude", 116.41f).putFloat("latitude", 39.90f).commit();
        // The stored position has to be written before launch so that the list's distance filter
        // sees it.
        View page = searchProducts("废钢").getView();
        rowOf(list(page), MyProductItem.class);
        assertTrue(shown(page), shown(page).contains("重废钢 厚度6毫米以上 江苏苏州") && shown(page).contains("¥2380元/吨"));
        // price filter 600元以下: the product at 2380 leaves the list
        AppHarness.click(page.findViewById(R.id.fl_filter_price));
        RecyclerView filters = (RecyclerView) page.findViewById(R.id.filter_recycler_view);
        AppHarness.waitFor(() -> AppHarness.findText(filters, "600元以下") != null);
        AppHarness.click(AppHarness.findText(filters, "600元以下"));
        // The price filter reloads the list, so the check waits for no MyProductItem to be left
        // rather than asserting right after the click.
        AppHarness.waitFor(() -> position(list(page), MyProductItem.class) < 0);
        AppHarness.settle(300);
        assertTrue(shown(page), shown(page).contains("600元以下") && !shown(page).contains("重废钢"));
        // more: within 6000 m of the stored position; with the price back to 不限 the Suzhou shop stays out
        AppHarness.click(page.findViewById(R.id.fl_filter_more));
        // The slider sits in a row of the shared filter list; it must be enabled before
        // setProgress can change the distance.
        android.widget.SeekBar slider = (android.widget.SeekBar) rowOf(filters, SaleProductListSliderValueItem.class).findViewById(R.id.seek_bar);
        assertTrue(shown(filters), slider.isEnabled());
        slider.setProgress(50);
        // Reopening the price panel and choosing 不限 lifts the price limit, so a product still
        // missing afterwards is held out only by the distance setting.
        AppHarness.click(page.findViewById(R.id.fl_filter_price));
        AppHarness.waitFor(() -> AppHarness.findText(filters, "600元以下") != null);
        AppHarness.click(AppHarness.findText(filters, "不限"));
        // Changing a filter shows a loading dialog while the list reloads; its closing marks the
        // end of that reload.
        AppHarness.waitFor(() -> !com.solbetec.widget.dialog.indicator.LoadingDialogFragment.isLoadingShowing((Activity) page.getContext()));
        AppHarness.settle(400);
        assertTrue(shown(page), position(list(page), MyProductItem.class) < 0);
    }

    @Test
    public void readProductDetailRatingsShopRelatedAndCollect() throws Exception {
        AppHarness.logIn(MEMBER, "123456");
        ProductDetailFragment2 detail = openProduct("废钢");
        // the page is built once from the list's data and again from the loaded detail
        AppHarness.settle(1000);
        // The rows are read from the child fragment's list, not from the detail fragment's own
        // view.
        RecyclerView rows = list(detail.getView().findViewById(R.id.fl_container));
        assertTrue(shown(rowOf(rows, ProductDetailItem.class)).contains("优质重废，钢厂直供品质，可长期供货"));
        assertTrue(shown(rowOf(rows, LatestProductRateItem.class)).contains("货源点评(2)"));
        assertTrue(shown(rowOf(rows, ShopDetailItem.class)).startsWith("张三废钢回收站|"));
        // the shop card 8dp below the rating card, as the page counts the rows' heights
        assertEquals(com.solbetec.util.DisplayUtils.dpToPx(detail.getActivity(), 8), rows.getLayoutManager().getTopDecorationHeight(rowOf(rows, ShopDetailItem.class)));
        // related products of the same class family (rows below the fold of the test screen)
        AppHarness.waitFor(() -> position(rows, RelatedProductItem.class) >= 0);
        StringBuilder related = new StringBuilder();
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) rows.getAdapter();
        // Reads names from the first RelatedProductItem to the end of the adapter, relying on
        // related products forming the tail of the list; the expected string keeps the trailing
        // space after each name.
        for (int i = position(rows, RelatedProductItem.class); i < adapter.getItemCount(); i++) {
            related.append(((RelatedProductItem) adapter.getItem(i)).product.getString("name")).append(' ');
        }
        assertEquals("重废钢 轻薄料 ", related.toString());
        // ratings tab: both ratings of the product, then the list runs out
        AppHarness.click(detail.getView().findViewById(R.id.btn_rate));
        // The rating tab swaps the fragment in fl_container, so the check waits until the child
        // there is a SaleProductRateFragment.
        AppHarness.waitFor(() -> detail.getChildFragmentManager().findFragmentById(R.id.fl_container) instanceof SaleProductRateFragment);
        View ratings = detail.getChildFragmentManager().findFragmentById(R.id.fl_container).getView();
        // Waiting for "没有更多" makes sure paging has finished and every rating is bound before the
        // texts are compared.
        AppHarness.waitFor(() -> shown(ratings).contains("没有更多"));
        assertTrue(shown(ratings), shown(ratings).contains("质量不错，下次还来|李四|货真价实，发货快"));
        // collect, then collect again to undo
        AppHarness.click(detail.getView().findViewById(R.id.fl_collection));
        // The first click adds the key to the backend's collects state, and the label changes to
        // 已收藏 only after that.
        AppHarness.waitFor(() -> backend.state("collects").contains("\"1:3:1\""));
        AppHarness.waitFor(() -> "已收藏".equals(((android.widget.TextView) detail.getView().findViewById(R.id.tv_collection)).getText().toString()));
        AppHarness.click(detail.getView().findViewById(R.id.fl_collection));
        // The second click on the same button removes the key again, which is the undo this check
        // expects.
        AppHarness.waitFor(() -> !backend.state("collects").contains("\"1:3:1\""));
        // a product with more ratings than fit on the screen: its ratings open at the newest one
        ProductDetailFragment2 rated = openProduct("废铝型材");
        AppHarness.click(rated.getView().findViewById(R.id.btn_rate));
        AppHarness.waitFor(() -> rated.getChildFragmentManager().findFragmentById(R.id.fl_container) instanceof SaleProductRateFragment);
        RecyclerView rates = ((SaleProductRateFragment) rated.getChildFragmentManager().findFragmentById(R.id.fl_container)).recyclerView;
        // Thirteen items must be in the adapter before the position check, or the list could still
        // be filling and shift.
        AppHarness.waitFor(() -> rates.getAdapter().getItemCount() == 13);
        AppHarness.settle(500);
        // Text and top offset are checked together: the first child on screen must be this rating
        // and sit at offset 0, which shows where the list opened.
        assertEquals("王五|型材很干净，回炉率高 @0", shown(rates.getChildAt(0)) + " @" + rates.getChildAt(0).getTop());
    }

    /** Job 17: a product whose detail arrives while the app is in the background shows it on return. */
    @Test
    public void productLoadedInBackground() throws Exception {
        View page = searchProducts("废钢").getView();
        Activity search = (Activity) page.getContext();
        // the detail's request waits until the user has left the app
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // Queued instead of run: every AsyncTask started while the override is in place goes into
        // held, so the detail's request has not run when the activity is paused.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        ProductDetailFragment2 detail;
        try {
            AppHarness.click(rowOf(list(page), MyProductItem.class));
            detail = AppHarness.waitForTop(search, ProductDetailFragment2.class);
        } finally {
            // Restored in finally so later AsyncTasks run normally even when the click or the wait
            // throws.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        }
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause, stop and save state in the order Android uses when the user leaves the app, so
        // the held results arrive after onSaveInstanceState.
        instrumentation.callActivityOnPause(search);
        instrumentation.callActivityOnStop(search);
        instrumentation.callActivityOnSaveInstanceState(search, new android.os.Bundle());
        // The held tasks now run on the real pool while the activity is stopped, and
        // settleAfterTasks lets their results be delivered.
        for (Runnable task : held) {
            android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        AppHarness.settleAfterTasks(500);
        // Restart, start and resume bring the activity back; the detail must then show the data
        // that arrived while it was stopped.
        instrumentation.callActivityOnRestart(search);
        instrumentation.callActivityOnStart(search);
        instrumentation.callActivityOnResume(search);
        AppHarness.settle(500);
        RecyclerView rows = list(detail.getChildFragmentManager().findFragmentById(R.id.fl_container).getView());
        assertTrue(shown(rowOf(rows, ProductDetailItem.class)).contains("优质重废，钢厂直供品质，可长期供货"));
    }

    @Test
    public void rateProduct() throws Exception {
        AppHarness.logIn(MEMBER, "123456");
        ProductDetailFragment2 detail = openProduct("废钢");
        AppHarness.click(detail.getView().findViewById(R.id.ll_rate));
        Activity form = follow(detail.getActivity());
        assertTrue(form instanceof PublishSaleProductRateActivity);
        // Both the text box and the last level button must be inflated before any of them is
        // clicked.
        AppHarness.waitFor(() -> form.findViewById(R.id.edt_content) != null && form.findViewById(R.id.ib_level35) != null);
        AppHarness.settle(500);
        AppHarness.click(form.findViewById(R.id.ib_level4));
        AppHarness.click(form.findViewById(R.id.ib_level25));
        AppHarness.click(form.findViewById(R.id.ib_level33));
        ((EditText) form.findViewById(R.id.edt_content)).setText("成分稳定，发货及时");
        AppHarness.click(form.findViewById(R.id.btn_publish));
        // The form finishes only after a successful publish, so finishing marks the backend call
        // as done.
        AppHarness.waitFor(form::isFinishing);
        assertEquals("点评成功", ShadowToast.getTextOfLatestToast());
        JSONObject rate = find(backend.state("rates"), "content", "成分稳定，发货及时");
        assertEquals(1, rate.getIntValue("member_id"));
        assertEquals(1, rate.getIntValue("product_id"));
        // The three level clicks above are expected to be stored as 4, 5 and 3, read in the order
        // truth, attitude, quality.
        assertEquals("4,5,3", rate.getString("truth_rate_level") + "," + rate.getString("attitude_rate_level") + "," + rate.getString("quality_rate_level"));
    }

    /** The rating form refuses a rating without its first level, and one without text. */
    @Test
    public void rateFormChecksLevelsAndText() throws Exception {
        AppHarness.logIn(MEMBER, "123456");
        ProductDetailFragment2 detail = openProduct("废钢");
        AppHarness.click(detail.getView().findViewById(R.id.ll_rate));
        Activity form = follow(detail.getActivity());
        AppHarness.waitFor(() -> form.findViewById(R.id.ib_level35) != null);
        AppHarness.settle(500);
        // Two levels are set but not the first one, so publishing has to be refused with the toast
        // for the missing 描述相符 level.
        AppHarness.click(form.findViewById(R.id.ib_level25));
        AppHarness.click(form.findViewById(R.id.ib_level35));
        ((EditText) form.findViewById(R.id.edt_content)).setText("很好");
        AppHarness.click(form.findViewById(R.id.btn_publish));
        assertEquals("请评价描述相符度等级！", ShadowToast.getTextOfLatestToast());
        // The first level is now set, and text of spaces only must be refused as too short, so the
        // length check ignores blank text.
        AppHarness.click(form.findViewById(R.id.ib_level5));
        ((EditText) form.findViewById(R.id.edt_content)).setText("  ");
        AppHarness.click(form.findViewById(R.id.btn_publish));
        assertEquals("点评内容过短！", ShadowToast.getTextOfLatestToast());
        AppHarness.settle(300);
        // Neither refusal may close the form.
        assertFalse(form.isFinishing());
        // The rates state still holding 16 rows shows that neither refused attempt wrote a record.
        assertEquals(16, JSON.parseArray(backend.state("rates")).size());
    }

    @Test
    public void publishProductWithPhoto() throws Exception {
        AppHarness.logIn(MEMBER, "123456");
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_publish));
        AppHarness.settle(300);
        AppHarness.click(row(list(main.findViewById(R.id.bjxx_frame_container)), 10)); // 店铺商品
        Activity edit = follow(main);
        EditSaleProductFragment form = AppHarness.waitForTop(edit, EditSaleProductFragment.class);
        RecyclerView rows = list(form.getView());
        // Row 1 opens the category picker; the three names are picked level by level, each only
        // once it has loaded.
        AppHarness.click(row(rows, 1));
        SelectCategoryFragment pick = AppHarness.waitForTop(edit, SelectCategoryFragment.class);
        for (String name : new String[] {"钢铁", "废钢", "重废"}) {
            AppHarness.waitFor(() -> AppHarness.findText(pick.mRecyclerView, name) != null);
            AppHarness.click(AppHarness.findText(pick.mRecyclerView, name));
        }
        AppHarness.click(pick.btnDone);
        AppHarness.waitForTop(edit, EditSaleProductFragment.class);
        // Returning from the picker, the form's row shows the chosen path joined with spaces.
        AppHarness.waitFor(() -> shown(form.getView()).contains("钢铁 废钢 重废"));
        String[] values = {"废钢压块", "密度2.5以上", "江苏无锡", "2650", "压块规整，成分稳定，适合电炉使用"};
        // Rows 2 through 6 each get the value at the same index in order; editText finds the input
        // inside each row view.
        for (int i = 0; i < values.length; i++) editText(row(rows, i + 2)).setText(values[i]);
        AppHarness.click(form.getView().findViewById(R.id.btn_publish));
        // Every text field is filled, yet publishing is refused until at least one picture is
        // attached.
        assertEquals("至少上传一张商品图片！", ShadowToast.getTextOfLatestToast());
        // the photo: the app's file picker, with one picture ticked (the device has no media store here)
        AppHarness.click(row(rows, 7).findViewById(R.id.ib_add_file));
        // peek leaves the request in the queue, so follow can still take it below while this copy
        // is kept for receiveResult.
        Intent request = shadowOf(edit).peekNextStartedActivityForResult().intent;
        // The read permission is granted before the picker starts, so the picker does not stop to
        // ask for it.
        shadowOf(edit.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        FileSelectorActivity picker = (FileSelectorActivity) follow(edit);
        File photo = new File(edit.getCacheDir(), "block.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 200×200 PNG is written so the file has content and a length for the selection
            // entry.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picker.selectList.add(new MediaFile("block.png", photo.getPath(), null, null, (byte) 1, photo.length(), 0, 200, 200));
        AppHarness.click(picker.findViewById(R.id.tv_done));
        // Robolectric does not route a result between activities on its own, so the picker's
        // result code and intent are handed back to the form for the original request.
        shadowOf(edit).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // An id above 0 shows the picture has been uploaded and given a backend id, which
        // publishing then links to the product.
        AppHarness.waitFor(() -> form.mediaItems.size() == 1 && form.mediaItems.get(0).id > 0);
        AppHarness.click(form.getView().findViewById(R.id.btn_publish));
        AppHarness.waitFor(edit::isFinishing);
        JSONObject product = find(backend.state("products"), "name", "废钢压块");
        assertEquals(1, product.getIntValue("member_id"));
        assertEquals(123, product.getIntValue("class_id"));
        assertEquals("吨", product.getString("unit_name"));
        // The attachment is found by the uploaded media id; its related_id must equal the new
        // product's id.
        JSONObject attachment = find(backend.state("attachments"), "id", form.mediaItems.get(0).id);
        assertEquals(product.getIntValue("id"), attachment.getIntValue("related_id"));
        assertEquals(6, attachment.getIntValue("related_type"));
    }

    /** Taps "删除" in the row's menu, then confirms. */
    private static void deleteRow(Activity activity, View row) throws Exception {
        // The row's arrow opens an action sheet, looked up by its class name as the fragment tag.
        AppHarness.click(row.findViewById(R.id.fl_arrow));
        DialogFragment sheet = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment.class.getName());
        AppHarness.click(AppHarness.findText(sheet.getDialog().getWindow().getDecorView(), "删除"));
        // The pause lets the confirmation alert appear before its positive button is fetched.
        AppHarness.settle(300);
        DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName());
        AppHarness.click(((android.support.v7.app.AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void manageMyProductsAndMyRates() throws Exception {
        AppHarness.logIn(MEMBER, "123456");
        // The controller is kept so the test can drive the main activity's lifecycle later on.
        org.robolectric.android.controller.ActivityController<? extends Activity> app = AppHarness.launch();
        Activity main = app.get();
        AppHarness.click(main.findViewById(R.id.rl_user));
        AppHarness.settle(500);
        RecyclerView menu = list(main.findViewById(R.id.bjxx_frame_container));
        // The menu may have to scroll before the entry is visible, which clickText handles.
        clickText(menu, "货源信息");
        MyProductFragment products = AppHarness.waitForTop(main, MyProductFragment.class);
        View first = rowOf(list(products.getView()), MyProductItem.class);
        assertTrue(shown(first).contains("重废钢"));
        deleteRow(main, first);
        // Deleting the first row must remove product id 1 from the backend, while the member's
        // other product stays listed.
        AppHarness.waitFor(() -> find(backend.state("products"), "id", 1) == null);
        AppHarness.settle(500);
        assertFalse(shown(products.getView()).contains("重废钢"));
        assertTrue(shown(products.getView()).contains("轻薄料"));

        // Going back returns to the user menu, which is reused for the second entry.
        AppHarness.click(products.getView().findViewById(R.id.btn_back));
        AppHarness.settle(500);
        clickText(menu, "商品点评");
        MyRateFragment rates = AppHarness.waitForTop(main, MyRateFragment.class);
        View mine = rowOf(list(rates.getView()), MyProductRateItem.class);
        assertTrue(shown(mine).contains("铜的品质很好"));
        // with the row's menu open the app goes to the background, and Android writes its saved state to a Parcel
        AppHarness.click(mine.findViewById(R.id.fl_arrow));
        Bundle saved = new Bundle();
        // Pause, stop and save state with the action sheet still open, as when the app goes to the
        // background.
        app.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // writeToParcel throws when the saved state holds a value that cannot be written, so this
        // line fails if the open sheet saved such a value.
        saved.writeToParcel(parcel, 0);
        parcel.recycle();
        // After restarting, the restored sheet is dismissed by hand so deleteRow can open a fresh
        // one on the same row.
        app.restart().resume();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag(
                com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment.class.getName())).dismiss();
        AppHarness.idle();
        deleteRow(main, mine);
        // The rating with id 3 must leave the backend, and its text must then leave the list.
        AppHarness.waitFor(() -> find(backend.state("rates"), "id", 3) == null);
        AppHarness.settle(500);
        assertFalse(shown(rates.getView()).contains("铜的品质很好"));
    }
}
