/*
 * Opens the trade-index chart and the futures quotes from the app's launch and checks what each
 * screen shows once its data arrive. tradeIndexChart reads the chart's y-axis labels through
 * label, switches the range and expects the bounds to widen or stay equal, then opens the
 * full-screen chart and compares its date with the index screen's. futuresQuotes goes through the
 * futures tab to one category and checks the two columns of quote rows.
 */
package com.ixmenia.tradeindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenia.bulletin.BulletinJobsTest;
import com.ixmenia.future.FutureFragment;
import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.R;

import org.junit.Test;

/** Jobs 31 and 32: the trade-index chart (by date, full screen) and the futures quotes. */
public class QuotesJobsTest extends AppTestBase {

    /**
     * Text of child i of the axis; every child is cast to TextView, so any other kind of view
     * there throws ClassCastException.
     */
    static String label(LinearLayout axis, int i) {
        return ((TextView) axis.getChildAt(i)).getText().toString();
    }

    @Test
    public void tradeIndexChart() throws Exception {
        Activity main = AppHarness.launch().get();
        RecyclerView home = (RecyclerView) main.findViewById(R.id.recycler_view);
        AppHarness.click(BulletinJobsTest.waitRow(home, "废钢指数"));
        TradeIndexFragment index = AppHarness.waitForTop(main, TradeIndexFragment.class);
        LinearLayout axis = index.yAxisContainer;
        // The labels are empty until the chart's data arrive, and Float.parseFloat would throw on
        // an empty string, so nothing is parsed before the first label has text.
        AppHarness.waitFor(() -> label(axis, 0).length() > 0);
        float top = Float.parseFloat(label(axis, 0));
        float bottom = Float.parseFloat(label(axis, axis.getChildCount() - 1));
        // Child 0 is the top label and the last child the bottom one, so this holds only while the
        // labels run from highest to lowest.
        assertTrue(top > bottom);
        // a year's range holds the month's
        AppHarness.click(index.getView().findViewById(R.id.fl_action4));
        // The old bounds are compared as one-decimal text, so the wait ends as soon as either end
        // label changes after the range switch.
        AppHarness.waitFor(() -> !label(axis, 0).equals(String.format("%.1f", top))
                || !label(axis, axis.getChildCount() - 1).equals(String.format("%.1f", bottom)));
        assertTrue(Float.parseFloat(label(axis, 0)) >= top);
        assertTrue(Float.parseFloat(label(axis, axis.getChildCount() - 1)) <= bottom);
        // full screen
        AppHarness.click(index.getView().findViewById(R.id.btn_history));
        // The history button starts a new activity, which AppHarness.follow builds and returns.
        Activity full = AppHarness.follow(shadowOf(main).getNextStartedActivity());
        assertEquals("废钢指数", ((TextView) full.findViewById(R.id.tv_category_name)).getText().toString());
        TextView date = (TextView) full.findViewById(R.id.tv_cur_date);
        AppHarness.waitFor(() -> !"--".equals(date.getText().toString()));
        String updated = ((TextView) index.getView().findViewById(R.id.tv_cur_date)).getText().toString();
        // The index screen shows the same date with the "更新日期: " prefix, so both screens must
        // report the same day.
        assertEquals(updated, "更新日期: " + date.getText());
        AppHarness.click(full.findViewById(R.id.ib_close));
        assertTrue(full.isFinishing());
    }

    @Test
    public void futuresQuotes() throws Exception {
        Activity main = AppHarness.launch().get();
        AppHarness.click(main.findViewById(R.id.rl_future));
        RecyclerView categories = (RecyclerView) main.findViewById(R.id.bjxx_frame_container).findViewById(R.id.recycler_view);
        AppHarness.click(BulletinJobsTest.waitRow(categories, "贵金属"));
        FutureFragment quotes = AppHarness.waitForTop(main, FutureFragment.class);
        ViewGroup names = (ViewGroup) quotes.getView().findViewById(R.id.ll_Left);
        // The left column is filled asynchronously; six rows are expected for this category.
        AppHarness.waitFor(() -> names.getChildCount() == 6);
        assertEquals("纽约黄金", ((TextView) names.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Row 0 of the right column is paired with row 0 of the names, so this is the first
        // contract's latest price.
        TextView latest = (TextView) ((ViewGroup) quotes.getView().findViewById(R.id.ll_Right)).getChildAt(0).findViewById(R.id.tvLatest);
        assertNotEquals("", latest.getText().toString());
    }
}
