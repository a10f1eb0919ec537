/*
 * Provides a swipeable list row with edit and delete buttons for one published trade lead, which
 * is carried as a JSON object. The holder gives both buttons outlined pressed-state backgrounds
 * and routes their clicks. Edit opens the edit activity with the lead. Delete asks for
 * confirmation in an alert dialog and, on the positive button, hands the lead to the fragment
 * passed in at construction. The fragment is held weakly, and so is the item inside the dialog
 * callback, so the delete request is dropped if either has been collected.
 */
package com.ixmenia.tradelead;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyPublishFooterItem extends FlexibleItem<MyPublishFooterItem.ViewHolder> {

    public JSONObject tradelead = null;
    /**
     * Held weakly so the row does not keep the owning fragment alive; it can yield null by the
     * time delete is confirmed.
     */
    public WeakReference<MyPublishFragment> deleteListener;

    public MyPublishFooterItem(JSONObject tradelead, MyPublishFragment deleteListener) {
        this.tradelead = tradelead;
        this.deleteListener = new WeakReference<>(deleteListener);
    }

    @Override
    public boolean isSwipeable(int position) { return true; }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_item_my_publish_footer;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Nothing is bound per position; the buttons read the lead from the adapter's item at click
     * time instead.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

    }

    public static class ViewHolder extends FlexibleViewHolder {

        @BindView(R.id.btn_edit)
        public Button btnEdit;

        @BindView(R.id.btn_del)
        public Button btnDel;

        public ViewHolder(View view, FlexibleAdapter adapter) {

            super(view, adapter);
            ButterKnife.bind(this, view);

            // 设置 Button 的背景
            float radius = DisplayUtils.dpToPx(view.getContext(), 4.0F);
            // Grey outline for the edit button. The up drawable passes 0 where the down drawable
            // passes the pressed colour, so only the pressed state gets a fill.
            int color = ContextCompat.getColor(view.getContext(), R.color.material_color_grey_500);
            int colorDown = ContextCompat.getColor(view.getContext(), R.color.material_translucent_black_200);                  // 点击后
            GradientDrawable up = DrawableUtils.createStrokedRect(radius, 0, 1, color);      // 默认
            GradientDrawable down = DrawableUtils.createStrokedRect(radius, colorDown, 1, color);
            // Both drawables are combined into one state list. This holder is the click listener
            // for both buttons, and onClick tells them apart by identity.
            Drawable sl = DrawableUtils.createStateList(up, down);
            btnEdit.setBackground(sl);
            btnEdit.setOnClickListener(this);

            // 设置 Button 的背景
            color = ContextCompat.getColor(view.getContext(), R.color.material_color_red_500);
            up = DrawableUtils.createStrokedRect(radius, 0, 1, color);      // 默认
            // A fixed ARGB string supplies the delete button's pressed fill, used with the red
            // outline.
            colorDown = Color.parseColor("#22E51C23");                  // 点击后
            down = DrawableUtils.createStrokedRect(radius, colorDown, 1, color);
            sl = DrawableUtils.createStateList(up, down);
            btnDel.setBackground(sl);
            btnDel.setOnClickListener(this);
        }

        @Override
        public void setupAnimators(List<Animator> mAnimators, int pos, boolean isForward) {
            super.setupAnimators(mAnimators, pos, isForward);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time so it reflects the adapter's current order. The
            // casts require an Activity context and a MyPublishFooterItem at that position.
            int pos = getAdapterPosition();
            Activity activity = (Activity) v.getContext();
            MyPublishFooterItem item = (MyPublishFooterItem) adapter.getItem(pos);
            if(v == btnEdit) {           // 编辑
                Intent intent = new Intent(activity, TradeleadEditActivity.class);
                intent.putExtra("tradelead", item.tradelead);
                activity.startActivity(intent);

                // Sets the push_bottom_in and fixed animations for this transition; it must follow
                // startActivity to apply to it.
                activity.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);

            } else if(v == btnDel) {    // 删除
                // Reuses an alert dialog already registered under the class-name tag if there is
                // one, else creates one. The same tag is used when showing it below.
                AlertDialogFragment dlg = (AlertDialogFragment) activity.getFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName());
                if(dlg == null) {
                    dlg = new AlertDialogFragment();
                }
                if(dlg != null) {
                    Bundle args = new Bundle();
                    args.putSerializable("title", "确定要删除吗？");
                    args.putSerializable("negative_title", "取消");
                    args.putSerializable("positive_title", "确定");
                    // The title and both button labels are passed as serializable arguments under
                    // the keys title, negative_title and positive_title.
                    dlg.setArguments(args);

                    // The callback holds the item only weakly. If the item or its delete listener
                    // is gone when the user confirms, nothing is deleted.
                    final WeakReference<MyPublishFooterItem> itemRef = new WeakReference<>(item);
                    dlg.setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button triggers deletion; any other button does
                            // nothing.
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                if(itemRef != null
                                        && itemRef.get() != null
                                        && itemRef.get().deleteListener.get() != null) {
                                    itemRef.get().deleteListener.get().deletePublish(itemRef.get().tradelead);
                                }
                            }
                        }
                    });

                    dlg.show(activity.getFragmentManager(), AlertDialogFragment.class.getName());
                }

            } else {
                // Clicks on any view other than the two buttons fall through to the base holder's
                // handling.
                super.onClick(v);
            }
        }
    }
}
