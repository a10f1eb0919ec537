/*
 * Connects the three views of a portrait ViewHolder and later releases them. The constructor looks
 * up each id under the root view and assigns it, failing with a message that names the field if
 * the view is missing or of the wrong type. unbind clears those fields and works only once.
 */
package com.ixmenia.usercenter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.progressbar.CircleProgressView;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class UserInfoPortraitItem$ViewHolder_ViewBinding implements Unbinder {
    private UserInfoPortraitItem.ViewHolder target;

    public UserInfoPortraitItem$ViewHolder_ViewBinding(UserInfoPortraitItem.ViewHolder target, View source) {
        this.target = target;
        target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.uploadProgressBar = Utils.findRequiredViewAsType(source, R.id.upload_progress_bar, "field 'uploadProgressBar'", CircleProgressView.class);
    }

    @Override
    public void unbind() {
        UserInfoPortraitItem.ViewHolder target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.ivPortrait = null;
        target.tvTitle = null;
        target.uploadProgressBar = null;
    }
}
