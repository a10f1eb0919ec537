/*
 * Fills the header holder's splitter view and four tab labels by id from its root view, and
 * empties those fields again on unbind.
 */
package com.ixmenia.shop;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MemberDetailSectionHeaderItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled here; it is null after unbind.
   */
  private MemberDetailSectionHeaderItem.ViewHolder target;

  public MemberDetailSectionHeaderItem$ViewHolder_ViewBinding(
      MemberDetailSectionHeaderItem.ViewHolder target, View source) {
    this.target = target;

    // The splitter field is a plain View, so it is looked up without a class check; a missing id
    // still fails with the quoted name.
    target.shortSpliter = Utils.findRequiredView(source, R.id.short_spliter, "field 'shortSpliter'");
    target.tvTradelead = Utils.findRequiredViewAsType(source, R.id.tv_tradelead, "field 'tvTradelead'", TextView.class);
    target.tvProduct = Utils.findRequiredViewAsType(source, R.id.tv_product, "field 'tvProduct'", TextView.class);
    target.tvBulletin = Utils.findRequiredViewAsType(source, R.id.tv_bulletin, "field 'tvBulletin'", TextView.class);
    target.tvBidding = Utils.findRequiredViewAsType(source, R.id.tv_bidding, "field 'tvBidding'", TextView.class);
  }

  @Override
  public void unbind() {
    MemberDetailSectionHeaderItem.ViewHolder target = this.target;
    // A second unbind throws, since target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shortSpliter = null;
    target.tvTradelead = null;
    target.tvProduct = null;
    target.tvBulletin = null;
    target.tvBidding = null;
  }
}
