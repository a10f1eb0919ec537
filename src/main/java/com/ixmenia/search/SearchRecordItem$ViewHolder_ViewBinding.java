/*
 * Connects a SearchRecordItem.ViewHolder to its row view: the constructor fills the history icon,
 * category text, count text and arrow drawing view by id, and unbind clears all four.
 */
package com.ixmenia.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;

public class SearchRecordItem$ViewHolder_ViewBinding implements Unbinder {
  private SearchRecordItem.ViewHolder target;

  public SearchRecordItem$ViewHolder_ViewBinding(SearchRecordItem.ViewHolder target, View view) {
    this.target = target;

    // Each lookup throws when the view is absent or not of the requested type, and the message
    // names the field.
    target.ivHistory = Utils.findRequiredViewAsType(view, R.id.iv_history, "field 'ivHistory'", ImageView.class);
    target.tvCategory = Utils.findRequiredViewAsType(view, R.id.tv_category, "field 'tvCategory'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(view, R.id.tv_count, "field 'tvCount'", TextView.class);
    target.dvArrow = Utils.findRequiredViewAsType(view, R.id.dv_arrow, "field 'dvArrow'", DrawingView.class);
  }

  @Override
  public void unbind() {
    SearchRecordItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target before the fields are cleared is what makes a repeated unbind fail at the
    // check above.
    this.target = null;

    target.ivHistory = null;
    target.tvCategory = null;
    target.tvCount = null;
    target.dvArrow = null;
  }
}
