package com.solbetec.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class HeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractHeaderItem<VH> {
}
