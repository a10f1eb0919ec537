/*
 * Empty FlexibleItem subclass; rows still supply layout and holder themselves.
 */
package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> extends FlexibleItem<VH> {
}
