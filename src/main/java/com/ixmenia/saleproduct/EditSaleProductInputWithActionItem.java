/*
 * A price row of the sale-product editing list: a numeric editor plus a button showing the price
 * unit. Binding at position 5 fills both from the owning fragment's product JSON. The holder's
 * TextWatcher parses the text as a float into "price". The button pushes a
 * SelectSystemDataFragment onto the NavigationFragment and passes it the editor fragment's tag, a
 * type and this row's position.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.ixmenia.system.SelectSystemDataFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class EditSaleProductInputWithActionItem extends com.solbetec.flexibleadapter.items.AbstractSectionableItem {
    /**
     * Held weakly; the product read by binding and the watcher comes from this fragment.
     */
    private WeakReference<EditSaleProductFragment> fragmentRef;

    public static class ViewHolder extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder
        implements TextWatcher
    {
        @BindView(R.id.iv_flag) public ImageView ivFlag;
        @BindView(R.id.tv_name) public TextView tvName;
        @BindView(R.id.spliter_h) public View spliter;
        @BindView(R.id.editor) public EditText editor;
        @BindView(R.id.btn_action) public Button btnAction;

        public ViewHolder(View view, FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter);
            ButterKnife.bind(this, view);

            int normalColor = ContextCompat.getColor(view.getContext(), R.color.main_background_light);
            int pressedColor = ContextCompat.getColor(view.getContext(), R.color.material_color_grey_300);
            // The button gets a ripple background that goes from the light background colour to
            // grey 300 when pressed.
            ViewCompat.setBackground(btnAction, DrawableUtils.createRipple(normalColor, pressedColor, 0));

            editor.addTextChangedListener(this);

            // Clicks on the button go to this holder's onClick override, which handles btn_action
            // itself and passes any other view to FlexibleViewHolder.
            btnAction.setOnClickListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            int position = EditSaleProductInputWithActionItem.ViewHolder.this.getAdapterPosition();
            EditSaleProductInputWithActionItem inputItem = (EditSaleProductInputWithActionItem)adapter.getItem(position);
            if(inputItem == null || s == null) return;

            JSONObject product = inputItem.fragmentRef.get().product;

            // Only position 5 is the price; text that does not parse as a float, such as an empty
            // field, is ignored and the previous price kept. Example: "12.5" stores 12.5f.
            if (position == 5) {
                try {
                    product.put("price", Float.valueOf(s.toString()));
                }
                catch (Exception ignored)
                {

                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_action) {
                // The adapter position is sent as "tag" in the arguments.
                int position = ViewHolder.this.getAdapterPosition();

                NavigationFragment navigationFragment = (NavigationFragment)((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.navigation_fragment);
                FragmentManager fragmentManager = navigationFragment.getCurrentManager();
                String fragmentTag = SelectSystemDataFragment.class.getName();
                // An instance already held under this tag in the current manager is reused;
                // otherwise a new one is created, and in both cases its arguments are replaced.
                SelectSystemDataFragment selectSystemDataFragment = (SelectSystemDataFragment)fragmentManager.findFragmentByTag(fragmentTag);
                if(selectSystemDataFragment == null) {
                    selectSystemDataFragment = new SelectSystemDataFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putString("fragment_tag", EditSaleProductFragment.class.getName());
                bundle.putInt("type", 4);
                bundle.putInt("tag", position);
                selectSystemDataFragment.setArguments(bundle);

                navigationFragment.pushFragment(selectSystemDataFragment, fragmentTag, true);
            } else {
                super.onClick(view);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    public EditSaleProductInputWithActionItem(CommonSectionHeaderItem sectionItem, EditSaleProductFragment fragment) {
        super(sectionItem);
        fragmentRef = new WeakReference<EditSaleProductFragment>(fragment);
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return new ViewHolder(view, flexibleAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindActionEditor(flexibleAdapter, (ViewHolder)viewHolder, position, payloads);
    }

    public void bindActionEditor(FlexibleAdapter flexibleAdapter, ViewHolder holder, int position, List payloads) {
        // Only position 5 gets a label, value and unit; any other position just gets the
        // single-line settings below.
        if(position == 5) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.ivFlag.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.leftMargin = 0;
            holder.ivFlag.setLayoutParams(layoutParams);

            holder.tvName.setText("价格");
            // getIntValue drops any fraction, so a stored price of 12.5 is shown as "12".
            holder.editor.setText(String.format("%d", fragmentRef.get().product.getIntValue("price")));
            holder.editor.setHint("请输入价格");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_NUMBER);

            String unitName = fragmentRef.get().product.getString("unit_name");
            // A unit without 元 is shown with a 元/ prefix: "kg" becomes "元/kg", while a unit
            // already containing 元 is left as it is.
            if(!unitName.contains("元")) unitName = String.format("元/%s", unitName);
            holder.btnAction.setText(unitName);
        }

        // These settings apply at every position, including ones the branch above skipped.
        holder.editor.setSingleLine(true);
        holder.editor.setMaxLines(1);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor_with_action;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return newViewHolder(view, flexibleAdapter);
    }
}
