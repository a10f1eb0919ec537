/*
 * Binds a comment row's ViewHolder to its layout. The constructor finds each of the eight views by
 * ID under the row's root view, casts it to the expected widget type and stores it in the holder's
 * field. unbind later sets those fields back to null. The binding holds the holder only until
 * unbind, which may run once.
 */
package com.ixmenia.marketinfo;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.autolinktextview.AutoLinkTextView;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MyMarketInfoCommentItem$ViewHolder_ViewBinding implements Unbinder
{
    private MyMarketInfoCommentItem.ViewHolder target;

    /**
     * findRequiredViewAsType throws if an ID is missing or the view has another type, and the
     * quoted field name goes into that error message.
     */
    public MyMarketInfoCommentItem$ViewHolder_ViewBinding(MyMarketInfoCommentItem.ViewHolder target, View source)
    {
        this.target = target;
        target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
        target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
        target.flArrow = Utils.findRequiredViewAsType(source, R.id.fl_arrow, "field 'flArrow'", FrameLayout.class);
        target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
        target.flReference = Utils.findRequiredViewAsType(source, R.id.fl_reference, "field 'flReference'", FrameLayout.class);
        target.dvBackground = Utils.findRequiredViewAsType(source, R.id.dv_background, "field 'dvBackground'", DrawingView.class);
        target.tvReference = Utils.findRequiredViewAsType(source, R.id.tv_reference, "field 'tvReference'", AutoLinkTextView.class);
    }

    @Override
    public void unbind()
    {
        // Clearing target before the fields makes a second unbind fail with IllegalStateException
        // instead of passing quietly.
        MyMarketInfoCommentItem.ViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivPortrait = null;
        target.tvMember = null;
        target.tvTime = null;
        target.flArrow = null;
        target.tvContent = null;
        target.flReference = null;
        target.dvBackground = null;
        target.tvReference = null;
    }
}
