/*
 * Builds the editable text rows of the bulletin form: adapter position 1 edits the title and every
 * other position edits the content. Binding copies the current value out of the fragment's
 * bulletin JSON into the EditText and switches it between a one-line field and a multi-line box.
 * The holder watches its own EditText and, on each change, writes the text back under the key for
 * its current position. The bulletin JSON held by the fragment is the state shared by both
 * directions, so it always holds the latest typed text.
 */
package com.ixmenia.bulletin;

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
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class BulletinEditInputItem extends SectionableItem {

    private FlexibleAdapter adapter = null;
    /**
     * Held weakly so the row does not keep the fragment alive; both binding and the holder's text
     * watcher reach the bulletin through it.
     */
    private WeakReference<BulletinEditFragment> draftRef = null;

    public BulletinEditInputItem(CommonSectionHeaderItem header, BulletinEditFragment frag) {
        super(header);
        this.draftRef = new WeakReference<>(frag);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindEditor(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindEditor(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Only the first adapter passed in is kept; later binds do not replace it.
        if (this.adapter == null) {
            this.adapter = adapter;
        }

        // Width and left margin of zero collapse the flag icon, so the label starts at the row's
        // left edge.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.ivFlag.getLayoutParams();
        params.width = 0;
        params.leftMargin = 0;
        holder.ivFlag.setLayoutParams(params);

        // Only position 1 is the title; any other position, such as 0 or 2, binds the content
        // field. Binding dereferences the fragment without a check, so it must still be reachable
        // here.
        if (position == 1) {    //绑定标题
            holder.tvName.setText("标题");
            // setText also fires this holder's TextWatcher, which was attached in the constructor.
            holder.editor.setText(draftRef.get().bulletin.getString("title"));
            holder.editor.setHint("请输入公告标题");
            // The title's IME action moves focus onward; the content row below finishes input with
            // "done" instead.
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(true);
            holder.editor.setMaxLines(1);
        } else {                //绑定内容
            holder.tvName.setText("内容");
            holder.editor.setText(draftRef.get().bulletin.getString("content"));
            holder.editor.setHint("请输入公告内容");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(false);
            // Multi-line content shows at most five lines; longer text scrolls inside the editor.
            holder.editor.setMaxLines(5);
        }
    }

    public static class ViewHolder extends FlexibleViewHolder implements TextWatcher {
        @BindView(R.id.iv_flag) public ImageView ivFlag;
        @BindView(R.id.tv_name) public TextView tvName;
        @BindView(R.id.spliter_h) public View spliter;
        @BindView(R.id.editor) public EditText editor;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Binding must come first; editor is null until ButterKnife fills it.
            ButterKnife.bind(this, view);

            editor.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // The position is read on every change, so a recycled holder writes to the key of the
            // row it shows now.
            int index = getAdapterPosition();

            BulletinEditInputItem item = (BulletinEditInputItem)adapter.getItem(index);
            // With no item or no text, nothing is written to the bulletin.
            if (item != null && s != null) {
                JSONObject bulletin = item.draftRef.get().bulletin;

                // Same position rule as bindEditor: 1 is the title, anything else is the content.
                if (index == 1) {   //标题
                    bulletin.put("title", s.toString());
                } else {            //内容
                    bulletin.put("content", s.toString());
                }
            }
        }
    }
}
