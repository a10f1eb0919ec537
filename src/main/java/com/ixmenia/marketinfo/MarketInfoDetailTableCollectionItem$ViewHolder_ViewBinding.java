/*
 * Wires a collection cell's view holder to the views of its inflated layout and releases them
 * again. The constructor looks up the title text view and the four splitter views by id in the
 * source view, failing if any is absent, and stores them in the holder's public fields. Unbind
 * nulls those same fields and may run only once per binding.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MarketInfoDetailTableCollectionItem$ViewHolder_ViewBinding implements Unbinder {
  private MarketInfoDetailTableCollectionItem.ViewHolder target;

  public MarketInfoDetailTableCollectionItem$ViewHolder_ViewBinding(
      MarketInfoDetailTableCollectionItem.ViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.spliterTop = Utils.findRequiredView(source, R.id.spliter_top, "field 'spliterTop'");
    target.spliterLeft = Utils.findRequiredView(source, R.id.spliter_left, "field 'spliterLeft'");
    target.spliterBottom = Utils.findRequiredView(source, R.id.spliter_bottom, "field 'spliterBottom'");
    target.spliterRight = Utils.findRequiredView(source, R.id.spliter_right, "field 'spliterRight'");
  }

  @Override
  public void unbind() {
    MarketInfoDetailTableCollectionItem.ViewHolder target = this.target;
    // A second call finds target already nulled by the first call and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.spliterTop = null;
    target.spliterLeft = null;
    target.spliterBottom = null;
    target.spliterRight = null;
  }
}
