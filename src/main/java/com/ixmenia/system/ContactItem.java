/*
 * Renders one contact as a list row under a section header, with the row's content chosen by its
 * adapter position modulo 3: remainder 1 shows the name, and remainder 2 shows the mobile number
 * with a call icon. The ViewHolder binds its views, fixes the row at 48dp and hides the arrow. A
 * tap on a remainder-2 row asks for confirmation in an AlertDialogFragment and then places the
 * call through PermissionUtils, while other taps fall through to FlexibleViewHolder's default
 * handling.
 */
package com.ixmenia.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.PermissionUtils;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactItem extends SectionableItem<CommonSectionHeaderItem, ContactItem.ViewHolder> {
    /**
     * Read by bindViewHolder for "name" and "mobile_no", and by the nested ViewHolder through
     * adapter.getItem.
     */
    private JSONObject contact;

    public ContactItem(CommonSectionHeaderItem header, JSONObject contact) {
        super(header);
        this.contact = contact;
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_value_right;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // The same layout params object is edited in either branch and set back at the end, so
        // width and margin changes take effect.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)holder.ivFlag.getLayoutParams();
        // Example: positions 4 and 5 give 1 and 2 (name row, then number row); position 3 gives 0,
        // so neither branch runs and a recycled holder keeps whatever it showed before.
        int viewType = position % 3;
        if (viewType == 1) {
            holder.ivFlag.setImageBitmap(null);
            lp.leftMargin = DisplayUtils.dpToPx(holder.itemView.getContext(), 7);
            // Width 0 collapses the flag image, so the title starts after the 7dp margin.
            lp.width = 0;
            holder.tvTitle.setText(String.format("姓名：%s", contact.getString("name")));
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.tvTitle.setMaxLines(1);
        } else if (viewType == 2) {
            holder.ivFlag.setImageResource(R.drawable.contact_ic_call);
            lp.leftMargin = DisplayUtils.dpToPx(holder.itemView.getContext(), 15);
            lp.width = DisplayUtils.dpToPx(holder.itemView.getContext(), 24);
            holder.tvTitle.setText(contact.getString("mobile_no"));
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.tvTitle.setMaxLines(1);
        }
        holder.ivFlag.setLayoutParams(lp);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_flag)
        public RoundedImageView ivFlag;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_value)
        public TextView tvValue;
        @BindView(R.id.iv_arrow)
        public ImageView ivArrow;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);

            // Forces 48dp regardless of the layout XML; this relies on the inflated view already
            // having layout params.
            itemView.getLayoutParams().height = DisplayUtils.dpToPx(itemView.getContext(), 48);

            // The arrow stays hidden for every contact row.
            ivArrow.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            Activity activity = (Activity)view.getContext();
            WeakReference weakActivity = new WeakReference(activity);
            // viewType holds the adapter position, and its remainder mod 3 picks the row kind, as
            // in bindViewHolder.
            int viewType = getAdapterPosition();
            final ContactItem item = (ContactItem) adapter.getItem(viewType);
            // item.contact is private but readable here because ViewHolder is nested in
            // ContactItem.
            final String mobileNo = item.contact.getString("mobile_no");
            if (viewType % 3 == 2) {
                // Looks up a dialog registered under the class-name tag and creates a new one when
                // none is found.
                AlertDialogFragment dialogFragment = (AlertDialogFragment)activity.getFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName());
                if (dialogFragment == null) {
                    dialogFragment = new AlertDialogFragment();
                }
                if (dialogFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("title", mobileNo);
                    bundle.putSerializable("negative_title", "取消");
                    bundle.putSerializable("positive_title", "呼叫");
                    dialogFragment.setArguments(bundle);
                    dialogFragment.setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + mobileNo));
                                // Through the weak reference, an activity that has been collected
                                // gets no call.
                                if (weakActivity != null && weakActivity.get() != null) {
                                    Activity activity = (Activity)weakActivity.get();
                                    PermissionUtils.call(activity, intent);
                                }
                            }
                        }
                    });
                    dialogFragment.show(activity.getFragmentManager(), AlertDialogFragment.class.getName());
                }
            } else {
                // Rows other than the number row get FlexibleViewHolder's default click handling.
                super.onClick(view);
            }
        }
    }
}
