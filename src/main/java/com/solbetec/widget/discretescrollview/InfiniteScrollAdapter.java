package com.solbetec.widget.discretescrollview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Wraps an adapter so a DiscreteScrollView pages through it endlessly: the wrapper reports a very
 * large item count and maps each of its positions onto the wrapped adapter with
 * getRealPosition. A DiscreteScrollView given this adapter starts in the middle of that range, on
 * a position whose real position is 0, so paging works both ways. With fewer than two items
 * nothing is repeated.
 */
public class InfiniteScrollAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private final RecyclerView.Adapter<T> adapter;

    public static <T extends RecyclerView.ViewHolder> InfiniteScrollAdapter<T> wrap(RecyclerView.Adapter<T> adapter) {
        return new InfiniteScrollAdapter<>(adapter);
    }

    private InfiniteScrollAdapter(RecyclerView.Adapter<T> adapter) {
        this.adapter = adapter;
        // Any change in the wrapped adapter may move every wrapped position.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    private boolean isInfinite() {
        return adapter.getItemCount() > 1;
    }

    /**
     * The wrapped adapter's position for a position of this adapter, e.g. with 3 items 7 gives 1.
     */
    public int getRealPosition(int position) {
        int count = adapter.getItemCount();
        return count > 0 ? position % count : position;
    }

    /**
     * The position a DiscreteScrollView starts on: about half of Integer.MAX_VALUE, rounded down
     * to a multiple of the real count, so its real position is 0.
     */
    int getStartPosition() {
        if (!isInfinite()) {
            return 0;
        }
        int middle = Integer.MAX_VALUE / 2;
        return middle - middle % adapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return isInfinite() ? Integer.MAX_VALUE : adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(getRealPosition(position));
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        adapter.onBindViewHolder(holder, getRealPosition(position));
    }

    @Override
    public void onBindViewHolder(T holder, int position, List<Object> payloads) {
        adapter.onBindViewHolder(holder, getRealPosition(position), payloads);
    }

    @Override
    public void onViewRecycled(T holder) {
        adapter.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(T holder) {
        adapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        adapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public boolean onFailedToRecycleView(T holder) {
        return adapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        adapter.onDetachedFromRecyclerView(recyclerView);
    }
}
