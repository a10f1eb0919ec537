package com.solbetec.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solbetec.flexibleadapter.items.AbstractExpandableHeaderItem;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.items.IFlexible;
import com.solbetec.flexibleadapter.touch.ItemTouchHandler;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter whose rows are items: each item gives its layout (which is also its view type),
 * creates its holder and binds it.
 * <p>
 * The list is laid out as [scrollable headers] [data rows, with section headers put in when header
 * display is on] [endless progress item]. Data changes only touch the middle part, so the
 * headers stay first and the progress item stays last.
 * <p>
 * Endless scroll: when the progress item is bound the listener's onLoadMore() is called; the
 * page arrives through onLoadMoreComplete(). A page shorter than the page size ends the paging
 * and the progress item is told EventType.NO_MORE_LOAD; a tap on it (onLoadMoreClick) retries.
 */
public class FlexibleAdapter<T extends IFlexible> extends SelectableAdapter {

    /** Asked for the next page when the progress item comes into view. */
    public interface FlexibleAdapterListener {
        void onLoadMore();
    }

    public interface OnLoadMoreListener extends FlexibleAdapterListener {
    }

    public interface ItemClickListener {
        /**
         * @return true when the click was handled; otherwise the adapter toggles the selection in
         * a selection mode
         */
        boolean onItemClick(int position);
    }

    private final List<T> items = new ArrayList<T>();
    private final List<T> scrollableHeaders = new ArrayList<T>();
    /** layout id to an item of that layout, which creates the holders of that view type */
    private final SparseArray<T> viewTypes = new SparseArray<T>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ItemClickListener itemClickListener;
    private boolean tapAnywhere = true;

    private FlexibleAdapterListener endlessListener;
    private T progressItem;
    private int endlessPageSize = 0;
    private boolean endlessEnabled = true;
    private boolean endlessLoading = false;
    private boolean topEndless = false;
    private boolean loadingMoreAtStartUp = false;

    /** Rows added after construction come with their section headers unless this is turned off. */
    private boolean displayHeaders = true;
    private boolean stickyHeaders = false;
    private boolean selectable = true;
    private boolean autoScroll = false;
    private boolean autoCollapseOnExpand = false;
    private boolean autoScrollOnExpand = false;
    private int minCollapsibleLevel = 0;

    private boolean animationOnScrolling = false;
    private boolean animationOnReverseScrolling = false;
    private boolean animateChanges = false;
    private int lastAnimatedPosition = -1;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    /**
     * @param listeners an ItemClickListener, or null
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        this(items, listeners, false);
    }

    public FlexibleAdapter(List<T> items, Object listeners, boolean stableIds) {
        if (items != null) {
            for (T item : items) {
                registerViewType(item);
            }
            this.items.addAll(items);
        }
        addListener(listeners);
        if (stableIds) {
            setHasStableIds(true);
        }
    }

    public void addListener(Object listener) {
        if (listener instanceof ItemClickListener) {
            itemClickListener = (ItemClickListener) listener;
        }
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    /** Whether a tap anywhere on a row is a click on it (the holders listen to the whole row). */
    public FlexibleAdapter<T> setTapAnywhereEnabled(boolean tapAnywhere) {
        this.tapAnywhere = tapAnywhere;
        return this;
    }

    public boolean isTapAnywhereEnabled() {
        return tapAnywhere;
    }

    /*
     * Positions and view types
     */

    /** The item at the adapter position, or null when the position is out of range. */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Every row, headers and progress item included, in adapter order. */
    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(items);
    }

    public int getGlobalPositionOf(IFlexible item) {
        return indexOf(items, item);
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (viewTypes.get(item.getLayoutId()) == null) {
            registerViewType(item);
        }
        return item.getLayoutId();
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item == null ? RecyclerView.NO_ID : System.identityHashCode(item);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // RecyclerView refuses the change once an observer is registered; asking for the current
        // value again is allowed.
        if (!hasObservers() || hasStableIds != hasStableIds()) {
            super.setHasStableIds(hasStableIds);
        }
    }

    /**
     * Remembers the item as the one that creates the holders of its layout, so a holder can be
     * created before the item itself is in the list.
     */
    public void registerViewType(T item) {
        if (item != null) {
            viewTypes.put(item.getLayoutId(), item);
        }
    }

    /** The items are asked for the selectable state of their rows. */
    @Override
    public boolean isSelectable(int position) {
        T item = getItem(position);
        return selectable && item != null && item.isSelectable(position);
    }

    /*
     * Holders
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = viewTypes.get(viewType);
        if (item == null) {
            throw new IllegalStateException("No item registered for view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return ((FlexibleItem) item).createViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);
        T item = getItem(position);
        if (item == null) {
            return;
        }
        List itemPayloads = new ArrayList(payloads);
        // While paging is over, every bind of the progress item keeps telling it so.
        if (item == progressItem && !hasMore && !itemPayloads.contains(EventType.NO_MORE_LOAD)) {
            itemPayloads.add(EventType.NO_MORE_LOAD);
        }
        ((FlexibleItem) item).bindViewHolder(this, holder, position, itemPayloads);

        if (item == progressItem) {
            requestMore();
        }
        animateView(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(animateChanges);
        }
    }

    /** Every holder that is bound now, scrollable headers and progress item included. */
    public List<FlexibleViewHolder> getBoundViewHolders() {
        return new ArrayList<FlexibleViewHolder>(getSelectedViewHolders());
    }

    /*
     * Data changes
     */

    /**
     * Replaces the data rows. Scrollable headers and the progress item stay, and paging starts
     * again.
     */
    public void updateDataSet(List<T> newItems) {
        int start = getDataStart();
        int end = getDataEnd();
        if (end > start) {
            items.subList(start, end).clear();
            notifyItemRangeRemoved(start, end - start);
        }
        insert(start, newItems);
        lastAnimatedPosition = -1;
        endlessLoading = false;
        hasMore = endlessListener != null;
        int progressPosition = indexOf(items, progressItem);
        if (progressPosition >= 0) {
            notifyItemChanged(progressPosition);
        }
    }

    /**
     * Appends a page in front of the progress item. An empty page, or one shorter than the page
     * size, ends the paging.
     */
    public void onLoadMoreComplete(List<T> newItems) {
        endlessLoading = false;
        int count = newItems == null ? 0 : newItems.size();
        int progressPosition = indexOf(items, progressItem);
        // the first page takes the progress row's place and the row comes back behind it: rows put
        // in front of the list's first shown row go above it, and the list would open at their end
        boolean firstPage = count > 0 && progressPosition >= 0 && progressPosition == getDataStart();
        if (firstPage) {
            notifyItemRemoved(progressPosition);
        }
        insert(getDataEnd(), newItems);
        if (firstPage) {
            notifyItemInserted(items.size() - 1);
        }
        progressPosition = indexOf(items, progressItem);
        if (count == 0 || count < endlessPageSize) {
            hasMore = false;
            if (progressPosition >= 0) {
                notifyItemChanged(progressPosition, EventType.NO_MORE_LOAD);
            }
        } else if (progressPosition >= 0) {
            // still on screen after a short page of rows: ask for the next one
            notifyItemChanged(progressPosition);
        }
    }

    /**
     * Inserts the items at the position, which is kept between the scrollable headers and the
     * progress item.
     */
    public boolean addItems(int position, List<T> newItems) {
        position = Math.max(getDataStart(), Math.min(position, getDataEnd()));
        return insert(position, newItems) > 0;
    }

    public boolean addItem(int position, T item) {
        return addItems(position, Collections.singletonList(item));
    }

    /** Appends the item after the data rows, in front of the progress item. */
    public boolean addItem(T item) {
        return addItems(getDataEnd(), Collections.singletonList(item));
    }

    public void removeItem(int position) {
        removeRange(position, 1);
    }

    public void removeRange(int positionStart, int itemCount) {
        int end = Math.min(items.size(), positionStart + itemCount);
        if (positionStart < 0 || positionStart >= end) {
            return;
        }
        List<T> removed = items.subList(positionStart, end);
        scrollableHeaders.removeAll(removed);
        if (indexOf(removed, progressItem) >= 0) {
            progressItem = null;
        }
        removed.clear();
        notifyItemRangeRemoved(positionStart, end - positionStart);
    }

    /** Puts the item first, in front of the scrollable headers already added; it stays there. */
    public boolean addScrollableHeader(T item) {
        if (item == null || indexOf(items, item) >= 0) {
            return false;
        }
        int position = 0;
        scrollableHeaders.add(item);
        registerViewType(item);
        items.add(position, item);
        notifyItemInserted(position);
        return true;
    }

    /**
     * Inserts the items, each section's header in front of the first item of the section when
     * header display is on and the header is not in the list yet.
     */
    private int insert(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return 0;
        }
        List<T> prepared = new ArrayList<T>();
        for (T item : newItems) {
            T header = sectionHeaderToShow(item, newItems, prepared);
            if (header != null) {
                registerViewType(header);
                prepared.add(header);
            }
            registerViewType(item);
            prepared.add(item);
        }
        items.addAll(position, prepared);
        notifyItemRangeInserted(position, prepared.size());
        return prepared.size();
    }

    @SuppressWarnings("unchecked")
    private T sectionHeaderToShow(T item, List<T> newItems, List<T> prepared) {
        // header rows that belong to a section themselves (AbstractHeaderItem(header)) count too
        IFlexible header = item instanceof AbstractSectionableItem ? ((AbstractSectionableItem) item).getHeader()
                : item instanceof AbstractHeaderItem ? ((AbstractHeaderItem) item).getHeader() : null;
        if (!displayHeaders || header == null || (header instanceof FlexibleItem && ((FlexibleItem) header).isHidden())
                || indexOf(items, header) >= 0 || indexOf(newItems, header) >= 0
                || indexOf(prepared, header) >= 0) {
            return null;
        }
        return (T) header;
    }

    /** Puts the missing section headers in front of the data rows already shown. */
    private void showAllHeaders() {
        for (int position = getDataStart(); position < getDataEnd(); position++) {
            T header = sectionHeaderToShow(items.get(position), Collections.<T>emptyList(), Collections.<T>emptyList());
            if (header != null) {
                registerViewType(header);
                items.add(position, header);
                notifyItemInserted(position);
                position++;
            }
        }
    }

    private int getDataStart() {
        int position = 0;
        while (position < items.size() && indexOf(scrollableHeaders, items.get(position)) >= 0) {
            position++;
        }
        return position;
    }

    private int getDataEnd() {
        int size = items.size();
        if (progressItem != null && size > 0 && items.get(size - 1) == progressItem) {
            return size - 1;
        }
        return size;
    }

    private static int indexOf(List<?> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Endless scroll
     */

    /**
     * Turns endless scroll on: the progress item is appended as the last row at once, and binding
     * it asks the listener for the next page.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(FlexibleAdapterListener listener, T progressItem) {
        endlessListener = listener;
        hasMore = listener != null;
        if (progressItem != null && progressItem != this.progressItem) {
            int oldPosition = indexOf(items, this.progressItem);
            if (oldPosition >= 0) {
                items.remove(oldPosition);
                notifyItemRemoved(oldPosition);
            }
            this.progressItem = progressItem;
            registerViewType(progressItem);
            items.add(progressItem);
            notifyItemInserted(items.size() - 1);
        }
        if (loadingMoreAtStartUp) {
            requestMore();
        }
        return this;
    }

    public FlexibleAdapter<T> setEndlessPageSize(int pageSize) {
        endlessPageSize = pageSize;
        return this;
    }

    public int getEndlessPageSize() {
        return endlessPageSize;
    }

    public FlexibleAdapter<T> setEndlessScrollEnabled(boolean enabled) {
        endlessEnabled = enabled;
        return this;
    }

    /** false (the default): pages are loaded at the bottom. */
    public FlexibleAdapter<T> setTopEndless(boolean topEndless) {
        this.topEndless = topEndless;
        return this;
    }

    /** Asks for the first page as soon as the listener is set, not only when the progress row shows. */
    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean loadingMoreAtStartUp) {
        this.loadingMoreAtStartUp = loadingMoreAtStartUp;
        if (loadingMoreAtStartUp) {
            requestMore();
        }
        return this;
    }

    /** A tap on the progress item after the paging ended: try again. */
    public void onLoadMoreClick(RecyclerView.ViewHolder holder, int position) {
        hasMore = endlessListener != null;
        endlessLoading = false;
        notifyItemChanged(position);
    }

    private void requestMore() {
        if (endlessListener == null || !endlessEnabled || !hasMore || endlessLoading) {
            return;
        }
        endlessLoading = true;
        // posted: the listener may change the list, which is not allowed during a layout pass; at
        // the front, so it answers the state this bind saw, before answers already waiting run
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (endlessListener != null) {
                    endlessListener.onLoadMore();
                }
            }
        });
    }

    /*
     * Headers, sections, expandable items
     */

    /**
     * Shows the header of every sectionable item in front of its section, now (the rows given at
     * construction too) and on every later change; false hides them from later changes on.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        this.displayHeaders = displayHeaders;
        if (displayHeaders) {
            showAllHeaders();
        }
        return this;
    }

    /** Sticky headers are shown headers: turning them on shows the section headers too. */
    public FlexibleAdapter<T> setStickyHeaders(boolean stickyHeaders) {
        this.stickyHeaders = stickyHeaders;
        return stickyHeaders ? setDisplayHeadersAtStartUp(true) : this;
    }

    /** Expands every expandable header in the list. */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        for (int position = 0; position < items.size(); position++) {
            expand(items.get(position));
        }
        return this;
    }

    /** Whether expanding a header collapses the others. */
    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean autoCollapseOnExpand) {
        this.autoCollapseOnExpand = autoCollapseOnExpand;
        return this;
    }

    /**
     * Whether the list scrolls to show the sub items of a header the user expands (a tap on it);
     * expand() called by a screen, e.g. while it loads, leaves the list where it is.
     */
    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean autoScrollOnExpand) {
        this.autoScrollOnExpand = autoScrollOnExpand;
        return this;
    }

    /**
     * Headers are level 0; automatic collapsing only touches headers from this level on.
     */
    public FlexibleAdapter<T> setMinCollapsibleLevel(int minCollapsibleLevel) {
        this.minCollapsibleLevel = minCollapsibleLevel;
        return this;
    }

    /**
     * Shows the sub items of an expandable header right after it.
     *
     * @return the number of sub items shown
     */
    @SuppressWarnings("unchecked")
    public int expand(IFlexible item) {
        int position = indexOf(items, item);
        if (position < 0 || !(item instanceof AbstractExpandableHeaderItem)) {
            return 0;
        }
        AbstractExpandableHeaderItem header = (AbstractExpandableHeaderItem) item;
        // A header without sub items stays collapsed, so sub items added later can still expand.
        if (header.isExpanded() || header.getSubItemsCount() == 0) {
            return 0;
        }
        if (autoCollapseOnExpand && minCollapsibleLevel <= 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != item) {
                    collapse(items.get(i));
                }
            }
            position = indexOf(items, item);
        }
        List<T> subItems = new ArrayList<T>(header.getSubItems());
        header.setExpanded(true);
        for (T subItem : subItems) {
            registerViewType(subItem);
        }
        items.addAll(position + 1, subItems);
        notifyItemRangeInserted(position + 1, subItems.size());
        notifyItemChanged(position, EventType.EXPANDED);
        return subItems.size();
    }

    /**
     * Removes the sub items of an expanded header from the list.
     *
     * @return the number of sub items removed
     */
    public int collapse(IFlexible item) {
        int position = indexOf(items, item);
        if (position < 0 || !(item instanceof AbstractExpandableHeaderItem)) {
            return 0;
        }
        AbstractExpandableHeaderItem header = (AbstractExpandableHeaderItem) item;
        if (!header.isExpanded()) {
            return 0;
        }
        int count = 0;
        while (position + 1 + count < items.size()
                && indexOf(header.getSubItems(), items.get(position + 1 + count)) >= 0) {
            count++;
        }
        header.setExpanded(false);
        if (count > 0) {
            items.subList(position + 1, position + 1 + count).clear();
            notifyItemRangeRemoved(position + 1, count);
        }
        notifyItemChanged(position, EventType.COLLAPSED);
        return count;
    }

    /** Expands a collapsed header or collapses an expanded one. */
    public void toggleExpansion(int position) {
        T item = getItem(position);
        if (item instanceof AbstractExpandableHeaderItem) {
            if (((AbstractExpandableHeaderItem) item).isExpanded()) {
                collapse(item);
            } else if (expand(item) > 0 && autoScrollOnExpand && recyclerView != null) {
                recyclerView.smoothScrollToPosition(indexOf(items, item) + ((AbstractExpandableHeaderItem) item).getSubItemsCount());
            }
        }
    }

    /*
     * Selection
     */

    /** 0 no selection, 1 single selection, 2 multiple selection. */
    @Override
    public FlexibleAdapter<T> setMode(int mode) {
        super.setMode(mode);
        return this;
    }

    /** false: no row can be selected, whatever the items say. */
    public FlexibleAdapter<T> setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public FlexibleAdapter<T> setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        return this;
    }

    /** Adds the position to the selection without notifying; callers refresh the row. */
    public boolean addSelection(int position) {
        return addSelectionNoCheck(position);
    }

    /** Removes the position from the selection without notifying. */
    public boolean removeSelection(int position) {
        return deselectItem(position);
    }

    /**
     * Whether the row at the position keeps a horizontal (swipeable item) or vertical (draggable
     * item) move for itself; used by the bounce layout managers. Null when there is no such row.
     * A row whose item does not answer isSwipeable itself keeps the horizontal move when it holds a
     * list that scrolls sideways (a pager) or its holder takes the row's touches (overrides onTouch,
     * as a header that forwards them to a gallery behind the list).
     */
    public ItemTouchHandler getItemTouchHandler(int position) {
        final T item = getItem(position);
        if (item == null) {
            return null;
        }
        return new ItemTouchHandler() {
            @Override
            public boolean canMoveHorizontally(int position) {
                RecyclerView.ViewHolder holder = recyclerView == null ? null : recyclerView.findViewHolderForAdapterPosition(position);
                if (holder == null || overrides(item, FlexibleItem.class, "isSwipeable", int.class)) {
                    return item.isSwipeable(position);
                }
                return overrides(holder, FlexibleViewHolder.class, "onTouch", View.class, MotionEvent.class) || scrollsSideways(holder.itemView);
            }

            @Override
            public boolean canMoveVertically(int position) {
                return item.isDraggable(position);
            }
        };
    }

    private static boolean overrides(Object object, Class<?> base, String method, Class<?>... parameters) {
        try {
            return object.getClass().getMethod(method, parameters).getDeclaringClass() != base;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static boolean scrollsSideways(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getLayoutManager() != null
                && ((RecyclerView) view).getLayoutManager().canScrollHorizontally()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollsSideways(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows take the columns their items ask for (IFlexible.getSpanSize) in a grid; set on the grid
     * layout manager the list has now.
     */
    public FlexibleAdapter<T> setMultiSpanEnabled(boolean multiSpan) {
        if (multiSpan && recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    T item = getItem(position);
                    return item == null ? 1 : item.getSpanSize(layoutManager.getSpanCount(), position);
                }
            });
        }
        return this;
    }

    /*
     * Animations
     */

    /** Rows animate (FlexibleViewHolder.setupAnimators) the first time they show while scrolling down. */
    public FlexibleAdapter<T> setAnimationOnScrolling(boolean animationOnScrolling) {
        this.animationOnScrolling = animationOnScrolling;
        return this;
    }

    /** Rows also animate when they show while scrolling up. */
    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean animationOnReverseScrolling) {
        this.animationOnReverseScrolling = animationOnReverseScrolling;
        return this;
    }

    /** Whether changed rows cross-fade (the RecyclerView's change animations). */
    public FlexibleAdapter<T> setAnimateChanges(boolean animateChanges) {
        this.animateChanges = animateChanges;
        if (recyclerView != null && recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(animateChanges);
        }
        return this;
    }

    private void animateView(RecyclerView.ViewHolder holder, int position) {
        if (!animationOnScrolling || !(holder instanceof FlexibleViewHolder)) {
            return;
        }
        boolean forward = position > lastAnimatedPosition;
        if (forward || animationOnReverseScrolling) {
            List<Animator> animators = new ArrayList<Animator>();
            ((FlexibleViewHolder) holder).setupAnimators(animators, position, forward);
            if (!animators.isEmpty()) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.start();
            }
        }
        if (forward) {
            lastAnimatedPosition = position;
        }
    }
}
