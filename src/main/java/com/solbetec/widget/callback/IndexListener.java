/*
 * Callback reporting an index change as a direction plus the current and target indexes.
 */
package com.solbetec.widget.callback;

public interface IndexListener {
    void onIndexChanged(int direction, int now, int target);
}
