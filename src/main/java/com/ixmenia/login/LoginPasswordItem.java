/*
 * Shows the password row of the login form and keeps its text in step with the LoginFragment.
 * Binding sets the label, hint and editor, and fills the editor from the fragment's password
 * field. The item itself is the text watcher, so afterTextChanged writes each edit back to that
 * field. The holder's switcher button flips passwordVisible on the item and applies the same input
 * type, icon and switcher text that bindViewHolder uses for that mode.
 */
package com.ixmenia.login;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoginPasswordItem extends FlexibleItem implements TextWatcher {
    /**
     * Kept on the item rather than the holder, so a recycled or rebound holder shows the mode last
     * chosen with the switcher.
     */
    private boolean passwordVisible = true;
    private WeakReference<LoginFragment> loginFragmentRef;

    public LoginPasswordItem( LoginFragment fragment) {
        this.loginFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public boolean isEnabled( int position) {
        return true;
    }

    @Override
    public boolean isSelectable( int position) {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_password;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Narrows the generic holder to this item's ViewHolder, relying on the adapter passing the
        // holder built by createViewHolder.
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

        // The flag icon is collapsed to zero width and margin and hidden, and the label takes a 15
        // dp left margin, so the row starts with the label.
        RelativeLayout.LayoutParams ivFlag_lp = (RelativeLayout.LayoutParams) holder.ivFlag.getLayoutParams();
        ivFlag_lp.leftMargin = 0;
        ivFlag_lp.width = 0;
        holder.ivFlag.setVisibility(View.GONE);

        RelativeLayout.LayoutParams tvName_lp = (RelativeLayout.LayoutParams) holder.tvName.getLayoutParams();
        tvName_lp.leftMargin = DisplayUtils.dpToPx(holder.itemView.getContext(), 15.0F);
        int textColor = ContextCompat
                .getColor(holder.itemView.getContext(), R.color.material_color_grey_600);
        holder.tvName.setTextColor(textColor);
        holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        holder.tvName.setText("密码");

        // The divider reuses the label's grey so the two match.
        holder.spliter.setBackgroundColor(textColor);

        holder.editor.setHint("请设置您的密码");
        // The editor shows the password stored on the fragment, so rebinding the row restores the
        // text typed earlier.
        holder.editor.setText(loginFragmentRef.get().password);
        holder.editor.setSingleLine(true);
        holder.editor.setMaxLines(1);
        holder.editor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The item itself is the listener, so each edit reaches afterTextChanged.
        holder.editor.addTextChangedListener(this);

        // passwordVisible == true shows the masked password input
        if(passwordVisible){
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            holder.btnSwitcher.setImageResource(R.drawable.v4_selector_editor_pwd_switcher);
            holder.tvSwitcher.setText("显示");
        }else {
            // The other mode uses the visible-password variation instead.
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            holder.btnSwitcher.setImageResource(R.drawable.v4_selector_editor_pwd_switcher_h);
            holder.tvSwitcher.setText("隐藏");
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    /**
     * Only afterTextChanged does work; this method and onTextChanged are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Stores the whole current text, so the fragment holds the latest edit, including an empty
        // string after the field is cleared.
        loginFragmentRef.get().password = editable.toString();
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_flag)
        public ImageView ivFlag;
        @BindView(R.id.tv_name)
        public TextView tvName;
        @BindView(R.id.spliter_h)
        public View spliter;
        @BindView(R.id.editor)
        public EditText editor;
        @BindView(R.id.btn_switcher)
        public ImageButton btnSwitcher;
        @BindView(R.id.tv_switcher)
        public TextView tvSwitcher;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            // Only the switcher gets this holder as listener; other clicks reach onClick only
            // through listeners set by FlexibleViewHolder.
            btnSwitcher.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_switcher){
                // The item is resolved from the current adapter position; when none is found, the
                // tap is ignored.
                LoginPasswordItem item = (LoginPasswordItem) adapter.getItem(getAdapterPosition());
                if(item != null){
                    // The branches set the same input type, icon and text that bindViewHolder sets
                    // for the new mode, then flip the flag, so a later rebind keeps the mode.
                    if(!item.passwordVisible){
                        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        btnSwitcher.setImageResource(R.drawable.v4_selector_editor_pwd_switcher);
                        tvSwitcher.setText("显示");
                        item.passwordVisible = true;
                    }else {
                        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        btnSwitcher.setImageResource(R.drawable.v4_selector_editor_pwd_switcher_h);
                        tvSwitcher.setText("隐藏");
                        item.passwordVisible = false;
                    }
                    // Puts the cursor after the last character once the input type has changed.
                    editor.setSelection(editor.getText().length());
                }
            }else{
                super.onClick(view);
            }
        }
    }
}
