/*
 * Connects a MessageItem.ViewHolder to its time and message text views by id, throwing on a
 * missing or mistyped view. unbind clears both fields once, and a second call throws.
 */
package com.ixmenia.message;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class MessageItem$ViewHolder_ViewBinding implements Unbinder {
  private MessageItem.ViewHolder target;

  public MessageItem$ViewHolder_ViewBinding(MessageItem.ViewHolder target, View source) {
    this.target = target;

    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    MessageItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is nulled first, which is what makes the second call fail.
    this.target = null;

    target.tvTime = null;
    target.tvMessage = null;
  }
}
