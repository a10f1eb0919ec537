/*
 * Connects a SearchHistoryItem.ViewHolder to its row view: the constructor fills the keyword and
 * category text fields by id, and unbind clears them.
 */
package com.ixmenia.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SearchHistoryItem$ViewHolder_ViewBinding implements Unbinder {
  private SearchHistoryItem.ViewHolder target;

  public SearchHistoryItem$ViewHolder_ViewBinding(SearchHistoryItem.ViewHolder target, View view) {
    this.target = target;

    // Each lookup throws if the view is missing or of another type.
    target.tvKeyword = Utils.findRequiredViewAsType(view, R.id.tv_keyword, "field 'tvKeyword'", TextView.class);
    target.tvCategory = Utils.findRequiredViewAsType(view, R.id.tv_category, "field 'tvCategory'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchHistoryItem.ViewHolder target = this.target;
    // A second unbind throws here, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvKeyword = null;
    target.tvCategory = null;
  }
}
