/*
 * Binds the four views of MySubscribeItem.ViewHolder by view id: the selected mark, the title, the
 * progress indicator and the clickable container. A missing or mistyped view fails at bind time.
 * unbind clears all four fields.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MySubscribeItem$ViewHolder_ViewBinding implements Unbinder {
  private MySubscribeItem.ViewHolder target;

  public MySubscribeItem$ViewHolder_ViewBinding(MySubscribeItem.ViewHolder target, View source) {
    this.target = target;

    target.ivSelected = Utils.findRequiredViewAsType(source, R.id.iv_selected, "field 'ivSelected'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", ProgressBar.class);
    target.rlContainer = Utils.findRequiredViewAsType(source, R.id.rl_container, "field 'rlContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MySubscribeItem.ViewHolder target = this.target;
    // Calling unbind twice throws rather than clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivSelected = null;
    target.tvTitle = null;
    target.indicator = null;
    target.rlContainer = null;
  }
}
