/*
 * Connects a SearchHotKeywordItem.ViewHolder to its row view. The constructor fills the title text
 * field by id, and unbind clears it; unbind throws if called a second time.
 */
package com.ixmenia.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SearchHotKeywordItem$ViewHolder_ViewBinding implements Unbinder {
  private SearchHotKeywordItem.ViewHolder target;

  public SearchHotKeywordItem$ViewHolder_ViewBinding(SearchHotKeywordItem.ViewHolder target,
      View view) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(view, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchHotKeywordItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
  }
}
