package com.solbetec.widget.recycler;

import android.support.v7.widget.RecyclerView;

/**
 * Roles of a list adapter that keeps a selection.
 */
public class Selectable {

    /** Told whether data changes should notify the list. */
    public interface NotifyListener {
        void setNotifyEnabled(boolean notify);
    }

    /** Text that stands for a position, e.g. its number. */
    public interface TextProvider {
        String getTextForPosition(int position);
    }

    /**
     * Hook for list helpers that follow the RecyclerView the adapter is attached to (none so
     * far).
     */
    public static class Helper {
        public Helper() {
        }

        public void attach(RecyclerView recyclerView) {
        }

        public void detach(RecyclerView recyclerView) {
        }
    }
}
