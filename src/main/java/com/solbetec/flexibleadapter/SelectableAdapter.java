/*
 * Base RecyclerView adapter that keeps a sorted, synchronized set of selected positions and shows
 * it on bound rows through the activated state and an optional elevation. It tracks the
 * FlexibleViewHolders that are currently bound, so a selection change can refresh them directly.
 * When none is bound, it falls back to a range change with the SELECTION payload. Subclasses
 * decide which positions are selectable. Mode 1 makes toggleSelection clear the set first. The
 * layout manager is found lazily and wrapped in a FlexibleLayoutManager when it isn't already
 * scrollable.
 */
package com.solbetec.flexibleadapter;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.flexibleadapter.layoutmanager.FlexibleLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.ScrollableLayoutManager;
import com.solbetec.widget.recycler.Selectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class SelectableAdapter extends RecyclerView.Adapter implements Selectable.NotifyListener, Selectable.TextProvider {
    protected RecyclerView recyclerView;

    /**
     * Filled lazily by getFlexLayoutManager and cleared on detach.
     */
    private ScrollableLayoutManager flexLayoutManager;

    /**
     * Only written by setNotifyEnabled.
     */
    protected boolean notifyEnabled = false;

    protected boolean loaded = false;

    protected boolean hasMore = false;

    /**
     * The TreeSet keeps positions in ascending order, which clearSelection needs to group runs and
     * getSelectedPositions uses for its order.
     */
    private final Set<Integer> selectedPositions = Collections.synchronizedSet(new TreeSet<Integer>());
    /**
     * Holds every bound FlexibleViewHolder, selected or not: added on each bind and removed on
     * recycle.
     */
    private final Set<FlexibleViewHolder> selectedViewHolders = new HashSet<FlexibleViewHolder>();
    private int selectionMode = 0;

    protected Selectable.Helper selectionHelper = new Selectable.Helper();

    /**
     * Returns null while the RecyclerView has no layout manager, and tries again on the next call.
     */
    public ScrollableLayoutManager getFlexLayoutManager() {
        if (flexLayoutManager == null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof ScrollableLayoutManager) {
                flexLayoutManager = (ScrollableLayoutManager) layoutManager;
            } else if (layoutManager != null) {
                flexLayoutManager = new FlexibleLayoutManager(recyclerView);
            }
        }
        return flexLayoutManager;
    }

    public int getMode() {
        return selectionMode;
    }

    /** 0 no selection, 1 single selection, 2 multiple selection. */
    public SelectableAdapter setMode(int mode) {
        selectionMode = mode;
        return this;
    }

    public Set<FlexibleViewHolder> getSelectedViewHolders() {
        return Collections.unmodifiableSet(selectedViewHolders);
    }

    /** Returns how many items are selected in Multi selection. */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /** Indicates if an item is selected. */
    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * A copy in ascending order; FolderDialogFragment takes element 0, the lowest selected
     * position.
     */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof FlexibleViewHolder) {
            selectedViewHolders.remove(holder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        if (holder instanceof FlexibleViewHolder) {
            final FlexibleViewHolder flexibleHolder = (FlexibleViewHolder) holder;

            // Activated state mirrors the selection set. Elevation changes only for holders with a
            // positive activation elevation, and goes back to 0 when the row is not selected.
            flexibleHolder.getContentView().setActivated(isSelected(position));

            if (flexibleHolder.getContentView().isActivated() && flexibleHolder.getActivationElevation() > 0) {
                ViewCompat.setElevation(flexibleHolder.getContentView(), flexibleHolder.getActivationElevation());
            } else if (flexibleHolder.getActivationElevation() > 0){
                ViewCompat.setElevation(flexibleHolder.getContentView(), 0f);
            }

            selectedViewHolders.add(flexibleHolder);
        } else {
            holder.itemView.setActivated(isSelected(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The null check lets a subclass drop the helper.
        if (selectionHelper != null) {
            selectionHelper.attach(recyclerView);
        }
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (selectionHelper != null) {
            selectionHelper.detach(recyclerView);
        }
        this.recyclerView = null;
        this.flexLayoutManager = null;
    }

    /**
     * Adds a position to the selection without checking if it is selectable.
     * @param position the position to select
     */
    final boolean addSelectionNoCheck(int position) {
        return selectedPositions.add(position);
    }

    /**
     * Deselects all selected positions.
     */
    public void clearSelection() {
        // Iterating a Collections.synchronizedSet requires holding its lock.
        synchronized (selectedPositions) {
            final Iterator<Integer> iterator = selectedPositions.iterator();
            int positionStart = 0, itemCount = 0, position = 0;
            while (iterator.hasNext()) {
                position = iterator.next();
                iterator.remove();
                if (positionStart + itemCount == position) {
                    itemCount++;
                } else {
                    notifySelectionChanged(positionStart, itemCount);
                    itemCount = 1;
                    positionStart = position;
                }
            }
            notifySelectionChanged(positionStart, itemCount);
        }
    }

    /**
     * Helper method which notify the ViewHolders for the selection. When no ViewHolder is bound,
     * the range is notified with the SELECTION event instead.
     */
    private void notifySelectionChanged(int start, int count) {
        if (count > 0) {
            for (FlexibleViewHolder viewHolder : selectedViewHolders) {
                if (isSelectable(viewHolder.getFlexibleAdapterPosition())) {
                    viewHolder.refreshActivation();
                }
            }
            if (selectedViewHolders.isEmpty()) {
                notifyItemRangeChanged(start, count, EventType.SELECTION);
            }
        }
    }

    /**
     * Whether the item at the given position can be selected.
     */
    public abstract boolean isSelectable(int position);

    /**
     * Toggles the selection state of the given position.
     * @param position the position of the item to toggle
     */
    public void toggleSelection(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            // mode 1 keeps a single selection
            if (selectionMode == 1) {
                // After this clear, contains is always false, so in mode 1 toggling the selected
                // item keeps it selected: {2} toggled at 2 becomes {} and then {2}.
                clearSelection();
            }
            if (selectedPositions.contains(position)) {
                deselectItem(position);
            } else {
                selectItem(position);
            }
        }
    }

    /**
     * Swaps the select state between the two provided positions.
     */
    protected void swapSelection(int position1, int position2) {
        // Acts only when exactly one of the two is selected; if both or neither are selected,
        // nothing changes.
        if (isSelected(position1) && !isSelected(position2)) {
            deselectItem(position1);
            selectItem(position2);
        } else if (!isSelected(position1) && isSelected(position2)) {
            deselectItem(position2);
            selectItem(position1);
        }
    }

    @Override
    public String getTextForPosition(int position) {
        // 1-based label: position 0 gives "1".
        return String.valueOf(position + 1);
    }

    @Override
    public void setNotifyEnabled(boolean notify) {
        this.notifyEnabled = notify;
    }

    /**
     * <p>For a single item.</p>
     * @param position The position to select
     * @return <code>true</code> if adding to selection was allowed, <code>false</code> otherwise
     */
    public final boolean selectItem(int position) {
        // Returns false if the position isn't selectable or is already selected.
        return isSelectable(position) && selectedPositions.add(position);
    }

    /**
     * Removes the position from the selection.
     * @param position the position to deselect
     */
    public final boolean deselectItem(int position) {
        // Returns false if the position wasn't selected.
        return selectedPositions.remove(position);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
