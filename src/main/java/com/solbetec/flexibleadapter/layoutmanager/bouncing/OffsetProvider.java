/*
 * Supplies the horizontal and vertical scroll offsets adopted after layout.
 */
package com.solbetec.flexibleadapter.layoutmanager.bouncing;

public interface OffsetProvider {
    int getHorizontalOffset();
    int getVerticalOffset();
}
