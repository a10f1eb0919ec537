/*
 * Exposes over-scroll bounds and the current x and y scroll offsets.
 */
package com.solbetec.flexibleadapter.layoutmanager.bouncing;

public interface BounceHost {
    void setBounds(int l, int t, int r, int b);
    int getOffsetX();
    int getOffsetY();
}
