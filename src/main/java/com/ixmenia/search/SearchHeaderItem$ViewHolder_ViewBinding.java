/*
 * Connects a SearchHeaderItem.ViewHolder to its row view: the constructor fills the holder's name
 * text and action button fields by id, and unbind clears them again.
 */
package com.ixmenia.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class SearchHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private SearchHeaderItem.ViewHolder target;

  public SearchHeaderItem$ViewHolder_ViewBinding(SearchHeaderItem.ViewHolder target, View view) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the quoted field
    // name goes into that error.
    target.tvName = Utils.findRequiredViewAsType(view, R.id.tv_name, "field 'tvName'", TextView.class);
    target.ibAction = Utils.findRequiredViewAsType(view, R.id.ib_action, "field 'ibAction'", ImageButton.class);
  }

  @Override
  public void unbind() {
    SearchHeaderItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first makes a second unbind fail at the check above.
    this.target = null;

    target.tvName = null;
    target.ibAction = null;
  }
}
