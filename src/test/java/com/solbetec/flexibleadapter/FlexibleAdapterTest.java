/*
 * Tests the flexible adapter against a RecyclerView run in Robolectric: endless paging with a
 * fixed header and a progress row, section headers, expanding and collapsing groups, and click
 * selection. The nested item classes are the smallest concrete items the adapter accepts, and each
 * one creates the same Holder. `show` attaches an adapter to a laid-out list and drains the main
 * looper, so item binding (and any page request it starts) has already run when a test checks the
 * adapter. Two tests record the payload of every range-changed notification so they can assert
 * which events the adapter fired.
 */
package com.solbetec.flexibleadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solbetec.flexibleadapter.items.AbstractExpandableHeaderItem;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the app's lists rest on, through the adapter as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class FlexibleAdapterTest {
    /**
     * Passes the view and adapter straight to the base holder, so every item type in this test
     * binds through the same holder class.
     */
    static class Holder extends FlexibleViewHolder {
        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }

    /**
     * A plain row whose layout can be chosen, which lets the paging test give the progress item a
     * layout different from the data rows.
     */
    static class Row extends FlexibleItem<Holder> {
        final int layout;

        /**
         * Data rows use the single-line platform layout unless a caller asks for another one.
         */
        Row() {
            this(android.R.layout.simple_list_item_1);
        }

        Row(int layout) {
            this.layout = layout;
        }

        @Override
        public int getLayoutId() {
            return layout;
        }

        @Override
        public Holder createViewHolder(View view, FlexibleAdapter adapter) {
            return new Holder(view, adapter);
        }
    }

    /**
     * A section header drawn with the two-line platform layout; SectionRow instances point at it.
     */
    static class Header extends AbstractHeaderItem<Holder> {
        @Override
        public int getLayoutId() {
            return android.R.layout.simple_list_item_2;
        }

        @Override
        public Holder createViewHolder(View view, FlexibleAdapter adapter) {
            return new Holder(view, adapter);
        }
    }

    /**
     * A row that belongs to the given header's section; the adapter reads this link when it places
     * headers before their sections.
     */
    static class SectionRow extends AbstractSectionableItem<Holder, Header> {
        SectionRow(Header header) {
            super(header);
        }

        @Override
        public int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public Holder createViewHolder(View view, FlexibleAdapter adapter) {
            return new Holder(view, adapter);
        }
    }

    /**
     * An expandable header whose sub-items are Rows and are added through addSubItem before the
     * group reaches the adapter.
     */
    static class Group extends AbstractExpandableHeaderItem<Holder, Row> {
        @Override
        public int getLayoutId() {
            return android.R.layout.simple_list_item_2;
        }

        @Override
        public Holder createViewHolder(View view, FlexibleAdapter adapter) {
            return new Holder(view, adapter);
        }
    }

    /**
     * Builds count new Row instances, so assertSame can tell any row apart from the header and
     * progress items.
     */
    private static List<FlexibleItem> rows(int count) {
        List<FlexibleItem> rows = new ArrayList<FlexibleItem>();
        for (int i = 0; i < count; i++) {
            rows.add(new Row());
        }
        return rows;
    }

    /**
     * The list is set as the activity's content view so that it is measured and laid out; the idle
     * step then lets layout and binding finish before the caller continues.
     */
    private static RecyclerView show(FlexibleAdapter adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        idle();
        return recyclerView;
    }

    /**
     * Runs every task queued on the main looper, including posted adapter work such as page
     * requests and notifications.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagingKeepsHeaderFirstAndProgressLastAndStopsOnShortPage() {
        // A one-element array, so the anonymous listener can count onLoadMore calls into a local
        // the test then reads.
        final int[] loads = {0};
        FlexibleItem refresh = new Row();
        FlexibleItem progress = new Row(android.R.layout.simple_list_item_checked);
        final FlexibleAdapter<FlexibleItem> adapter = new FlexibleAdapter<FlexibleItem>(rows(2));
        adapter.addScrollableHeader(refresh);
        adapter.setEndlessScrollListener(new FlexibleAdapter.FlexibleAdapterListener() {
            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        }, progress).setEndlessPageSize(3);
        final List<Object> payloads = new ArrayList<Object>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                payloads.add(payload);
            }
        });
        // Showing the list binds every row, the progress item included. The page size is 3 and
        // only 2 rows are present, yet binding the progress item still counts as one request.
        show(adapter);
        assertEquals("binding the progress item asks for a page", 1, loads[0]);

        adapter.onLoadMoreComplete(rows(3));
        idle();
        // Refresh header, then 2 + 3 = 5 rows, then the progress item, gives 7; the header stays
        // at 0 and progress moves to the end at 6.
        assertEquals(7, adapter.getItemCount());
        assertSame(refresh, adapter.getItem(0));
        assertSame(progress, adapter.getItem(6));
        // The page held 3 rows, which equals the page size of 3, so the progress item is still
        // bound and asks again.
        assertEquals("a full page still on screen asks for the next", 2, loads[0]);

        // A page of 1 row is shorter than the page size of 3, so the adapter notifies
        // NO_MORE_LOAD, keeps the progress item last and stops asking.
        adapter.onLoadMoreComplete(rows(1));
        idle();
        assertTrue(payloads.contains(EventType.NO_MORE_LOAD));
        assertSame(progress, adapter.getItem(adapter.getItemCount() - 1));
        assertEquals("no more pages after a short one", 2, loads[0]);

        // A tap on the progress item's position asks for more even after a short page. The view
        // argument is null here.
        adapter.onLoadMoreClick(null, adapter.getItemCount() - 1);
        idle();
        assertEquals("a tap on the progress item retries", 3, loads[0]);

        // Replacing the data keeps the scrollable header first and the progress item last around
        // the single new row: 1 + 1 + 1 = 3.
        adapter.updateDataSet(rows(1));
        assertEquals(3, adapter.getItemCount());
        assertSame(refresh, adapter.getItem(0));
        assertSame(progress, adapter.getItem(2));
    }

    @Test
    public void sectionHeadersAreInsertedOnceBeforeTheirSection() {
        Header a = new Header();
        Header b = new Header();
        FlexibleAdapter<FlexibleItem> adapter = new FlexibleAdapter<FlexibleItem>(
                Arrays.<FlexibleItem>asList(new SectionRow(a), new SectionRow(a), new SectionRow(b)));
        assertEquals("headers are off until asked for", 3, adapter.getItemCount());
        // With headers on, a, row, row, b, row gives 5 items: header a is placed once for its two
        // rows, and b sits at 3.
        adapter.setDisplayHeadersAtStartUp(true);
        assertEquals(5, adapter.getItemCount());
        assertSame(a, adapter.getItem(0));
        assertSame(b, adapter.getItem(3));
        assertEquals(3, adapter.getGlobalPositionOf(b));

        // Header b is already in the list ahead of its row, so turning headers on adds nothing and
        // the count stays 2.
        adapter.updateDataSet(Arrays.<FlexibleItem>asList(b, new SectionRow(b)));
        assertEquals("a header the caller put in is not doubled", 2, adapter.getItemCount());
    }

    @Test
    public void expandAndCollapseShowSubItemsWithPayloads() {
        Group group = new Group();
        group.addSubItem(new Row());
        group.addSubItem(new Row());
        FlexibleAdapter<FlexibleItem> adapter = new FlexibleAdapter<FlexibleItem>(
                Arrays.<FlexibleItem>asList(group, new Row()));
        final List<Object> payloads = new ArrayList<Object>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                payloads.add(payload);
            }
        });
        // Expanding the group at 0 places its two sub-items after it (2 + 2 = 4), and collapsing
        // removes them again. The observer records exactly the two payloads, in order.
        adapter.toggleExpansion(0);
        assertEquals(4, adapter.getItemCount());
        assertTrue(group.isExpanded());
        adapter.toggleExpansion(0);
        assertEquals(2, adapter.getItemCount());
        assertEquals(Arrays.<Object>asList(EventType.EXPANDED, EventType.COLLAPSED), payloads);
    }

    @Test
    public void clicksSelectOneRowInSingleModeAndManyInMultiMode() {
        List<FlexibleItem> items = rows(3);
        for (FlexibleItem item : items) {
            item.setSelectable(true);
        }
        FlexibleAdapter<FlexibleItem> adapter = new FlexibleAdapter<FlexibleItem>(items);
        RecyclerView recyclerView = show(adapter);
        // In mode 1, a click on row 2 replaces the earlier pick of row 0, so only position 2 is
        // selected.
        adapter.setMode(1);
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList(2), adapter.getSelectedPositions());

        adapter.clearSelection();
        // In mode 2, each click adds to the selection: rows 0 and 2 are counted and row 1, which
        // was never clicked, is not.
        adapter.setMode(2);
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, adapter.getSelectedCount());
        assertFalse(adapter.isSelected(1));
    }
}
