/*
 * Binds and releases the single pager view of IndexDataItem.ViewHolder. The constructor looks up
 * R.id.pager under the given root view as a DiscreteScrollView and stores it in the holder; unbind
 * clears that field again.
 */
package com.ixmenia.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.discretescrollview.DiscreteScrollView;

public class IndexDataItem$ViewHolder_ViewBinding implements Unbinder {
    private IndexDataItem.ViewHolder viewHolder;

    public IndexDataItem$ViewHolder_ViewBinding(IndexDataItem.ViewHolder viewHolder, View view) {
        this.viewHolder = viewHolder;
        viewHolder.pager = Utils.findRequiredViewAsType(view, R.id.pager, "field 'pager'", DiscreteScrollView.class);
    }

    @Override
    public void unbind() {
        // A second unbind finds the stored holder already null and throws, so each binding can be
        // released only once.
        IndexDataItem.ViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.viewHolder = null;

        viewHolder.pager = null;
    }
}
