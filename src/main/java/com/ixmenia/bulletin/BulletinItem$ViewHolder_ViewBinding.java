/*
 * Wires the five view fields of a BulletinItem.ViewHolder to the matching child views of the row
 * and releases them again. The constructor fills the fields from the source view, and unbind nulls
 * them and forgets the holder, so it can succeed only once per constructor call.
 */
package com.ixmenia.bulletin;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class BulletinItem$ViewHolder_ViewBinding implements Unbinder {
  private BulletinItem.ViewHolder target;

  public BulletinItem$ViewHolder_ViewBinding(BulletinItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife throws if the id is absent from the row or the view has
    // another class, and the quoted field name goes into that error message.
    target.ivBulletin = Utils.findRequiredViewAsType(source, R.id.iv_bulletin, "field 'ivBulletin'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
  }

  @Override
  public void unbind() {
    BulletinItem.ViewHolder target = this.target;
    // The target is nulled just below, so a second unbind lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBulletin = null;
    target.tvTitle = null;
    target.tvContent = null;
    target.tvTime = null;
    target.tvCount = null;
  }
}
