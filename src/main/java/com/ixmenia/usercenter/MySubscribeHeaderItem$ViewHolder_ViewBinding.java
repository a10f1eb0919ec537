/*
 * Binds the two TextViews of MySubscribeHeaderItem.ViewHolder by view id, and clears them again
 * when unbind is called.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MySubscribeHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  private MySubscribeHeaderItem.ViewHolder target;

  public MySubscribeHeaderItem$ViewHolder_ViewBinding(MySubscribeHeaderItem.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvMore = Utils.findRequiredViewAsType(source, R.id.tv_more, "field 'tvMore'", TextView.class);
  }

  @Override
  public void unbind() {
    MySubscribeHeaderItem.ViewHolder target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvMore = null;
  }
}
