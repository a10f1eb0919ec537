package com.solbetec.flexibleadapter.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.View;

import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;

/**
 * Item decoration configured per layout id (the view type of FlexibleAdapter rows): rows of a
 * layout get the offsets given for it, in pixels, and the divider drawable, if any, is drawn into
 * those offsets.
 * <p>
 * The list's first row (or a row its item calls first) is an edge: without edge it gets no top
 * offset; once showFirst is set, it alone decides the top offset of the list's first row. The
 * bottom offset is the edge after the list: only the last row (of the list, or a row its item calls
 * last) gets it, and only with edge. In a GridLayoutManager a row is a whole span row, as the
 * manager's SpanSizeLookup groups the cells, and a row followed by a row of another layout (the
 * next section's header) is a last row too, and a row is called last by the item of its first cell,
 * so all its cells get the same bottom offset. In a StaggeredGridLayoutManager, whose columns end
 * anywhere, a cell is last only when its item calls it last.
 * <p>
 * In a grid (GridLayoutManager, StaggeredGridLayoutManager) the left and right offsets are the outer
 * edges and the mean of the two the gap between columns, shared out so every cell is as wide: a
 * cell of span index c and span size z out of n gets left - c * (left + right) / 2n on its left and
 * right - (n - c - z) * (left + right) / 2n on its right.
 */
public class DividerBuilder extends RecyclerView.ItemDecoration {

    private final Context context;
    /** layout id to {left, top, right, bottom} */
    private final SparseArray<int[]> offsets = new SparseArray<int[]>();
    private boolean firstEdge = true;
    private Boolean showFirst;
    private boolean lastEdge = true;
    private boolean drawOver = false;
    private Drawable divider;

    public DividerBuilder(Context context) {
        this.context = context;
    }

    public DividerBuilder addItemViewType(int layoutRes, int left, int top, int right, int bottom) {
        offsets.put(layoutRes, new int[]{left, top, right, bottom});
        return this;
    }

    /** Whether the first and the last row also get their outer offset. */
    public DividerBuilder withEdge(boolean edge) {
        firstEdge = edge;
        lastEdge = edge;
        return this;
    }

    /** Whether the list's first row gets its top offset. */
    public DividerBuilder showFirst(boolean show) {
        showFirst = show;
        return this;
    }

    public DividerBuilder withDivider(int drawableRes) {
        return withDivider(ContextCompat.getDrawable(context, drawableRes));
    }

    public DividerBuilder withDivider(Drawable drawable) {
        divider = drawable;
        return this;
    }

    /** Draws the divider over the rows instead of under them. */
    public DividerBuilder withDrawOver(boolean drawOver) {
        this.drawOver = drawOver;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int[] rule = getRule(parent, view);
        if (rule != null) {
            outRect.set(rule[0], rule[1], rule[2], rule[3]);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** The offsets of the row of the view, with the edges removed; null when none. */
    private int[] getRule(RecyclerView parent, View view) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
            return null;
        }
        int viewType = adapter.getItemViewType(position);
        int[] rule = offsets.get(viewType);
        if (rule == null) {
            return null;
        }
        rule = rule.clone();
        Object item = adapter instanceof FlexibleAdapter ? ((FlexibleAdapter) adapter).getItem(position) : null;
        int row = position, start = position, end = position, spanIndex = 0, spanSize = 1, spanCount = 1;
        boolean staggered = parent.getLayoutManager() instanceof StaggeredGridLayoutManager;
        boolean grid = parent.getLayoutManager() instanceof GridLayoutManager;
        if (grid) {
            GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            row = spans.getSpanGroupIndex(position, spanCount);
            while (start > 0 && spans.getSpanGroupIndex(start - 1, spanCount) == row) start--;
            while (end < adapter.getItemCount() - 1 && spans.getSpanGroupIndex(end + 1, spanCount) == row) end++;
            spanIndex = spans.getSpanIndex(position, spanCount);
            spanSize = spans.getSpanSize(position);
        } else if (staggered && !((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).isFullSpan()) {
            spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        }
        int gaps = rule[0] + rule[2];
        rule[0] -= spanIndex * gaps / (2 * spanCount);
        rule[2] -= gaps / 2 - (spanIndex + spanSize) * gaps / (2 * spanCount);
        boolean first = row == 0 || (item instanceof FlexibleItem && ((FlexibleItem) item).isFirstItem(position));
        Object head = adapter instanceof FlexibleAdapter ? ((FlexibleAdapter) adapter).getItem(start) : null;
        boolean last = (end == adapter.getItemCount() - 1 && !staggered)
                || (grid && adapter.getItemViewType(end + 1) != viewType)
                || (head instanceof FlexibleItem && ((FlexibleItem) head).isLastItem(start));
        if (row == 0 && showFirst != null ? !showFirst : first && !firstEdge) {
            rule[1] = 0;
        }
        if (!last || !lastEdge) {
            rule[3] = 0;
        }
        return rule;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!drawOver) {
            drawDividers(canvas, parent);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (drawOver) {
            drawDividers(canvas, parent);
        }
    }

    private void drawDividers(Canvas canvas, RecyclerView parent) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int[] rule = getRule(parent, child);
            if (rule == null) {
                continue;
            }
            int left = child.getLeft() + Math.round(child.getTranslationX());
            int top = child.getTop() + Math.round(child.getTranslationY());
            int right = child.getRight() + Math.round(child.getTranslationX());
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            drawDivider(canvas, left - rule[0], top - rule[1], right + rule[2], top);
            drawDivider(canvas, left - rule[0], bottom, right + rule[2], bottom + rule[3]);
            drawDivider(canvas, left - rule[0], top, left, bottom);
            drawDivider(canvas, right, top, right + rule[2], bottom);
        }
    }

    private void drawDivider(Canvas canvas, int left, int top, int right, int bottom) {
        if (right > left && bottom > top) {
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
