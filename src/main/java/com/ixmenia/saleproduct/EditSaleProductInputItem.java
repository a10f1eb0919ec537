/*
 * A text-entry row of the sale-product editing list whose adapter position decides which key of
 * the owning fragment's product JSON it edits. Binding fills the editor from the product:
 * positions 2, 3 and 4 edit name, spec and madeplace on one line, and any other position shows
 * detail on up to 5 lines. The holder's TextWatcher writes each change back under a key chosen by
 * the same positions, so binding and write-back have to keep the same position table. The focus
 * listener records focus on the item and scrolls the detail row into view when the keyboard is up.
 */
package com.ixmenia.saleproduct;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.KeyboardVisibilityWatcher;
import com.solbetec.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class EditSaleProductInputItem extends com.solbetec.flexibleadapter.items.AbstractSectionableItem {
    private FlexibleAdapter adapter = null;
    /**
     * Held weakly; the product being edited and the RecyclerView are both read from this fragment.
     */
    private WeakReference<EditSaleProductFragment> fragmentRef;
    /**
     * Set by the holder's focus listener; isDraggable and isSwipeable return it, so a row can be
     * dragged or swiped only while its editor has focus.
     */
    private boolean focused = false;

    /**
     * Listens to its own editor for text changes and focus changes and maps them back to the item
     * at its current adapter position.
     */
    public static class ViewHolder extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder
        implements TextWatcher, View.OnFocusChangeListener
    {
        @BindView(R.id.iv_flag) public ImageView ivFlag;
        @BindView(R.id.tv_name) public TextView tvName;
        @BindView(R.id.spliter_h) public View spliter;
        @BindView(R.id.editor) public EditText editor;

        public ViewHolder(View view, FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter);
            ButterKnife.bind(this, view);

            editor.addTextChangedListener(this);
            editor.setOnFocusChangeListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // setText during binding also fires this watcher, so a freshly bound value is written
            // back under the same key.
            int position = EditSaleProductInputItem.ViewHolder.this.getAdapterPosition();
            EditSaleProductInputItem inputItem = (EditSaleProductInputItem)adapter.getItem(position);
            // If no item is found at the position, nothing is written.
            if(inputItem == null || s == null) return;

            JSONObject product = inputItem.fragmentRef.get().product;

            // Only these four positions are saved; position 5 belongs to
            // EditSaleProductInputWithActionItem, and a row bound as detail at any position other
            // than 6 displays the value but does not save edits.
            if (position == 2) {
                product.put("name", s.toString());
            } else if (position == 3) {
                product.put("spec", s.toString());
            } else if (position == 4) {
                product.put("madeplace", s.toString());
            } else if (position == 6) {
                product.put("detail", s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int position = EditSaleProductInputItem.ViewHolder.this.getAdapterPosition();
            EditSaleProductInputItem inputItem = (EditSaleProductInputItem)adapter.getItem(position);
            inputItem.focused = hasFocus;

            KeyboardVisibilityWatcher keyboardVisibilityWatcher = KeyboardVisibilityWatcher.getInstance();
            // When the detail editor (position 6) gains focus while the keyboard is showing, the
            // list scrolls 200 pixels further so the multi-line editor is not hidden.
            if (position == 6 && hasFocus && keyboardVisibilityWatcher != null && keyboardVisibilityWatcher.isKeyboardShown()) {
                inputItem.fragmentRef.get().recyclerView.smoothScrollBy(0, 200);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }

    public EditSaleProductInputItem(CommonSectionHeaderItem sectionItem, EditSaleProductFragment fragment) {
        super(sectionItem);
        fragmentRef = new WeakReference<EditSaleProductFragment>(fragment);
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return new ViewHolder(view, flexibleAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        bindEditor(flexibleAdapter, (ViewHolder)viewHolder, position, payloads);
    }

    /**
     * The adapter is captured on the first bind only.
     */
    public void bindEditor(FlexibleAdapter flexibleAdapter, ViewHolder holder, int position, List payloads) {
        if (adapter == null) adapter = flexibleAdapter;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.ivFlag.getLayoutParams();
        // Zero width and margin make the flag icon take no space, so the label starts at the left
        // edge.
        layoutParams.width = 0;
        layoutParams.leftMargin = 0;
        holder.ivFlag.setLayoutParams(layoutParams);

        // Each branch sets label, product key, hint, IME action and line mode; the keys must match
        // the ones afterTextChanged writes.
        if(position == 2) {
            holder.tvName.setText("名称");
            holder.editor.setText(fragmentRef.get().product.getString("name"));
            holder.editor.setHint("请输入商品名称");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(true);
            holder.editor.setMaxLines(1);
        } else if(position == 3) {
            holder.tvName.setText("规格");
            holder.editor.setText(fragmentRef.get().product.getString("spec"));
            holder.editor.setHint("请输入商品规格");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(true);
            holder.editor.setMaxLines(1);
        } else if(position == 4) {
            holder.tvName.setText("产地");
            holder.editor.setText(fragmentRef.get().product.getString("madeplace"));
            holder.editor.setHint("请输入产地");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(true);
            holder.editor.setMaxLines(1);
        } else {
            holder.tvName.setText("描述");
            holder.editor.setText(fragmentRef.get().product.getString("detail"));
            holder.editor.setHint("请输入信息详情");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(false);
            holder.editor.setMaxLines(5);
        }
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isDraggable(int position) {
        return focused;
    }

    @Override
    public boolean isSwipeable(int position) {
        return focused;
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return newViewHolder(view, flexibleAdapter);
    }
}
