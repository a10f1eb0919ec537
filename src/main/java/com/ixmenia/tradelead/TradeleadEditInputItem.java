/*
 * Provides the editable phone and description rows of the trade lead editor. Binding reads the
 * current value from the editing fragment's tradeLeadData and sets up the EditText for that row.
 * The holder's TextWatcher writes each change back into the same JSON object. Which field a row
 * edits depends only on its adapter position: 4 is the phone row and any other is the description.
 * The flag icon bitmap is held weakly per item and loaded again once collected or recycled.
 */
package com.ixmenia.tradelead;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class TradeleadEditInputItem extends com.solbetec.flexibleadapter.items.AbstractSectionableItem
{
    private FlexibleAdapter adapter = null;

    /**
     * Held weakly so the item does not keep the fragment alive; binding and editing expect it
     * still to be present.
     */
    private WeakReference<TradeleadEditFragment> fragmentRef = null;

    /**
     * Weak cache of this item's flag icon; bind loads it again when it is null, collected or
     * recycled.
     */
    private WeakReference<Bitmap> flagBitmap = null;

    public TradeleadEditInputItem(CommonSectionHeaderItem header,TradeleadEditFragment fragment)
    {
        super(header);

        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public int getLayoutId() { return R.layout.common_item_editor; }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) { return new ViewHolder(view,adapter); }

    /**
     * Dragging is allowed exactly when swiping is.
     */
    @Override
    public boolean isDraggable(int position)  { return isSwipeable(position); }

    @Override
    public boolean isFirstItem(int position)  { return false; }

    @Override
    public boolean isLastItem(int position)  { return false; }

    /**
     * Returns true only at position 5 while the holder bound there has a focused editor. Before
     * the first bind, adapter is null and nothing can swipe.
     */
    @Override
    public boolean isSwipeable(int position)
    {
        if(null == adapter)
            return false;

        if(position == 5)
        {
            // Scans all bound holders because the item keeps no reference to its own holder;
            // holders of other item types are skipped.
            Iterator<com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder> holders = adapter.getBoundViewHolders().iterator();
            while (holders.hasNext())
            {
                com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder holder = holders.next();
                if (null != holder)
                {
                    if (holder instanceof TradeleadEditInputItem.ViewHolder)
                    {
                        TradeleadEditInputItem.ViewHolder actualHolder = (TradeleadEditInputItem.ViewHolder) holder;
                        if (actualHolder.getAdapterPosition() == position && actualHolder.editor.isFocused())
                            return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
        bindViewHolder(adapter, (ViewHolder)holder,position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
    {
        if(null == this.adapter)
        {
            this.adapter = adapter;
        }

        String hint;
        int flagResId = 0;
        // Position 4 becomes a single-line phone field with a Next action; every other position
        // becomes a description field of up to 5 lines with a Done action.
        if(position == 4)
        {
            flagResId = R.drawable.publish_market_info_telephone;
            holder.tvName.setText("电话");
            // setText here also reaches the holder's TextWatcher, which is attached in its
            // constructor.
            holder.editor.setText(fragmentRef.get().tradeLeadData.getString("link_phone"));
            hint = "请输入联系方式";
            holder.editor.setHint(hint);
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_PHONE);
            holder.editor.setSingleLine(true); holder.editor.setMaxLines(1);
        }
        else
        {
            holder.tvName.setText("描述");
            flagResId = R.drawable.publish_market_info_description;
            holder.editor.setText(fragmentRef.get().tradeLeadData.getString("content"));
            hint = "请输入供求信息详情";
            holder.editor.setHint(hint);
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
            holder.editor.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.editor.setSingleLine(false); holder.editor.setMaxLines(5);
        }

        if(flagResId > 0)
        {
            Bitmap bitmap = null;
            // The cached bitmap is reused only while it is still reachable and not recycled;
            // otherwise it is loaded again from resources.
            if(flagBitmap == null || flagBitmap.get() == null || flagBitmap.get().isRecycled())
            {
                flagBitmap = null;
                MyApplication application = (MyApplication) holder.itemView.getContext().getApplicationContext();
                bitmap = BitmapCache.loadResource(application.getResources(), flagResId, 0, 0);
                if (bitmap != null)
                {
                    holder.ivFlag.setImageBitmap(bitmap);
                    flagBitmap = new WeakReference<>(bitmap);
                }
            }
            else
                holder.ivFlag.setImageBitmap(flagBitmap.get());
        }
        else
        {
            flagBitmap = null;
            holder.ivFlag.setImageBitmap(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) { return newViewHolder(view,adapter); }


    /**
     * Keeps the editor row views and listens to its own EditText from construction, so each edit
     * goes into tradeLeadData.
     */
    public static class ViewHolder extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder implements TextWatcher
    {
        @BindView(R.id.iv_flag)
        public ImageView ivFlag;

        @BindView(R.id.tv_name)
        public TextView tvName;

        @BindView(R.id.spliter_h)
        public View spliter;

        @BindView(R.id.editor)
        public EditText editor;




        //region constructors

        public ViewHolder(View view, FlexibleAdapter adapter) { super(view, adapter); ButterKnife.bind(this, view);  editor.addTextChangedListener(this);}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {


            // The target key follows the same position rule as bindViewHolder: 4 writes link_phone
            // and any other writes content.
            int pos = getAdapterPosition();
            TradeleadEditInputItem item = (TradeleadEditInputItem)adapter.getItem(pos);


            // The change is dropped when there is no item at that position or no text.
            if(null == item || null == s)
                return;

            // Writes go into the fragment's shared JSON object, the same one bindViewHolder reads
            // its initial text from.
            JSONObject tradeLead = item.fragmentRef.get().tradeLeadData;

            if(pos == 4)
                tradeLead.put("link_phone", s.toString());
            else
                tradeLead.put("content", s.toString());

        }

        //endregion


    }


}
