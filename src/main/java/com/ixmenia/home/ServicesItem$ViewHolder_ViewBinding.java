/*
 * Connects a ServicesItem.ViewHolder to its layout. The constructor finds the left and right
 * service cells by id, each made of a container, an icon and two text views, and assigns them to
 * the holder's eight fields; unbind clears them. A required view missing from the layout makes the
 * lookup throw, with the field named in the message.
 */
package com.ixmenia.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class ServicesItem$ViewHolder_ViewBinding implements Unbinder {
  private ServicesItem.ViewHolder holder;

  public ServicesItem$ViewHolder_ViewBinding(ServicesItem.ViewHolder holder, View source) {
    this.holder = holder;

    // The two containers found here are the views the holder registers as click targets.
    holder.llService = Utils.findRequiredViewAsType(source, R.id.ll_service, "field 'llService'", LinearLayout.class);
    holder.ivService = Utils.findRequiredViewAsType(source, R.id.iv_service, "field 'ivService'", ImageView.class);
    holder.tvService = Utils.findRequiredViewAsType(source, R.id.tv_service, "field 'tvService'", TextView.class);
    holder.tvServiceDetail = Utils.findRequiredViewAsType(source, R.id.tv_service_detail, "field 'tvServiceDetail'", TextView.class);
    holder.llServiceR = Utils.findRequiredViewAsType(source, R.id.ll_service_r, "field 'llServiceR'", LinearLayout.class);
    holder.ivServiceR = Utils.findRequiredViewAsType(source, R.id.iv_service_r, "field 'ivServiceR'", ImageView.class);
    holder.tvServiceR = Utils.findRequiredViewAsType(source, R.id.tv_service_r, "field 'tvServiceR'", TextView.class);
    holder.tvServiceDetailR = Utils.findRequiredViewAsType(source, R.id.tv_service_detail_r, "field 'tvServiceDetailR'", TextView.class);
  }

  @Override
  public void unbind() {
    ServicesItem.ViewHolder holder = this.holder;
    // The holder reference is cleared before the fields, so a second unbind throws here instead of
    // clearing the fields again.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.llService = null;
    holder.ivService = null;
    holder.tvService = null;
    holder.tvServiceDetail = null;
    holder.llServiceR = null;
    holder.ivServiceR = null;
    holder.tvServiceR = null;
    holder.tvServiceDetailR = null;
  }
}
