/*
 * Looks up each annotated view of BulletinDetailItem.ViewHolder in the item's root view, stores it
 * in the holder's public fields, and clears them again on unbind. The constructor does every
 * lookup at once and fails when a required id is missing or has the wrong type. Unbind may run
 * only once per binding.
 */
package com.ixmenia.bulletin;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.DrawingView;

public class BulletinDetailItem$ViewHolder_ViewBinding
        implements Unbinder
{
    private BulletinDetailItem.ViewHolder holder;
    /**
     * Each lookup throws if the id is absent from source or the view is not of the given class;
     * the quoted field name appears in that error.
     */
    public BulletinDetailItem$ViewHolder_ViewBinding(BulletinDetailItem.ViewHolder holder, View source)
    {
        this.holder = holder;
        holder.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        holder.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
        holder.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
        holder.ivScreenShot = Utils.findRequiredViewAsType(source, R.id.iv_video_screenshot, "field 'ivScreenShot'", ImageView.class);
        holder.flPlayerContainer = Utils.findRequiredViewAsType(source, R.id.fl_player_container, "field 'flPlayerContainer'", FrameLayout.class);
        holder.flPlayer = Utils.findRequiredViewAsType(source, R.id.fl_player, "field 'flPlayer'", FrameLayout.class);
        holder.playerFlag = Utils.findRequiredViewAsType(source, R.id.player_flag, "field 'playerFlag'", DrawingView.class);
    }

    @Override
    public void unbind()
    {
        BulletinDetailItem.ViewHolder holder = this.holder;
        // A null holder means unbind already ran, so a second call throws instead of silently
        // doing nothing.
        if (holder == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.holder = null;
        holder.tvTitle = null;
        holder.tvTime = null;
        holder.tvContent = null;
        holder.ivScreenShot = null;
        holder.flPlayerContainer = null;
        holder.flPlayer = null;
        holder.playerFlag = null;
    }
}
