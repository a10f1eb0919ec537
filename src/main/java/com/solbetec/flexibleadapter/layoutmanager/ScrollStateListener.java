package com.solbetec.flexibleadapter.layoutmanager;

public interface ScrollStateListener {
    /**
     * @param state one of RecyclerView.SCROLL_STATE_IDLE, _DRAGGING, _SETTLING
     */
    void onScrollStateChanged(int state);
}
