/*
 * Provides the list row where the user types a numeric price or weight on the trade lead edit
 * screen, with a unit button beside the input. bindViewHolder reads the value and unit from the
 * owning fragment's tradeLeadData JSON. The ViewHolder's text watcher writes edits back into that
 * same object, so the display and the input share that data. Which field a row edits depends only
 * on its adapter position: position 2 is price and every other position is weight. Tapping the
 * unit button pushes a SelectSystemDataFragment through the NavigationFragment.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.system.SelectSystemDataFragment;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class TradeleadEditInputWithActionItem
        extends AbstractSectionableItem<TradeleadEditInputWithActionItem.ViewHolder, CommonSectionHeaderItem> {
    /**
     * Held weakly so the row does not keep the edit fragment alive; every read calls get()
     * directly and relies on the fragment still being present.
     */
    private WeakReference<TradeleadEditFragment> itemRef;
    /**
     * Last decoded flag icon, reused across binds while it is still reachable and not recycled.
     */
    private WeakReference<Bitmap>                flagBitmapRef;

    public TradeleadEditInputWithActionItem(CommonSectionHeaderItem header, TradeleadEditFragment itemFragment) {
        super(header);
        this.itemRef = new WeakReference<>(itemFragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_item_editor_with_action;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public boolean isDraggable(int position) {
        return false;
    }

    /**
     * Whole numbers are shown without a decimal part and others through String.valueOf, so 12.0
     * gives "12" and 12.5 gives "12.5".
     */
    private static String formatAmount(JSONObject data, String key) {
        float value = data.getFloatValue(key);
        if (value == (long) value) {
            return String.format("%d", (long) value);
        }
        return String.valueOf(value);
    }

    @Override
    public boolean isSwipeable(int position) {
        return false;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        int flagId = -1;
        // Position 2 binds the price fields and any other position binds the weight fields;
        // afterTextChanged and onClick use the same split.
        if(position == 2){
            flagId = R.drawable.publish_market_info_price;
            holder.tvName.setText("价格");
            holder.editor.setText(formatAmount(itemRef.get().tradeLeadData, "price"));
            holder.editor.setHint("请输入价格");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_NUMBER);

            String price_unit = itemRef.get().tradeLeadData.getString("price_unit_name");
            // A unit name without the 元 character gets that character and a slash put in front, so
            // a unit kg is shown as 元/kg; a name that already contains it is shown as it is.
            if(! price_unit.contains("元")){
                price_unit = String.format("元/%s", price_unit);
            }
            holder.btnAction.setText(price_unit);
        }else{
            flagId = R.drawable.publish_market_info_weight;
            holder.tvName.setText("重量");
            holder.editor.setText(formatAmount(itemRef.get().tradeLeadData, "weight"));
            holder.editor.setHint("请输入重量");
            holder.editor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            holder.editor.setInputType(InputType.TYPE_CLASS_NUMBER);

            String weight_unit = itemRef.get().tradeLeadData.getString("weight_unit_name");
            holder.btnAction.setText(weight_unit);
        }


        holder.editor.setSingleLine(true);
        holder.editor.setMaxLines(1);

        // Both branches above set a drawable id, so this row never reaches the clearing branch
        // below.
        if(flagId > 0){
            // The cached bitmap is used only while the weak reference still holds it and it is not
            // recycled. Otherwise the icon is decoded again and cached weakly; a failed decode
            // leaves the image view unchanged.
            if(flagBitmapRef != null && flagBitmapRef.get() != null && ! flagBitmapRef.get().isRecycled()){
                holder.ivFlag.setImageBitmap(flagBitmapRef.get());
            }else{
                flagBitmapRef = null;
                MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
                Bitmap bitmap = BitmapCache.loadResource(app.getResources(), flagId, 0, 0);
                if(bitmap != null){
                    holder.ivFlag.setImageBitmap(bitmap);
                    flagBitmapRef = new WeakReference<>(bitmap);
                }
            }
        }else{
            flagBitmapRef = null;
            holder.ivFlag.setImageBitmap(null);
        }
    }


    /**
     * Acts as its own text watcher and click listener, and routes both by the row's current
     * adapter position.
     */
    public static class ViewHolder extends FlexibleViewHolder implements TextWatcher {

        @BindView(R.id.iv_flag)
        public ImageView  ivFlag;
        @BindView(R.id.tv_name)
        public TextView   tvName;
        @BindView(R.id.spliter_h)
        public View       spliter;
        @BindView(R.id.editor)
        public EditText   editor;
        @BindView(R.id.btn_action)
        public Button     btnAction;

        public ViewHolder(View v, final FlexibleAdapter adapter) {
            super(v, adapter);
            ButterKnife.bind(this, v);

            int colorPressed = ContextCompat.getColor(v.getContext(), R.color.main_background_light);
            int colorNormal = ContextCompat.getColor(v.getContext(), R.color.material_color_grey_300);
            // The unit button gets a ripple background built from the pressed and normal colours,
            // with 0 passed as the last argument.
            ViewCompat.setBackground(btnAction, DrawableUtils.createRipple(colorPressed, colorNormal, 0));

            // The watcher is attached once here, so the setText calls in bindViewHolder also run
            // afterTextChanged and write the bound value back into the data.
            editor.addTextChangedListener(this);
            btnAction.setOnClickListener(this);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The position is read at edit time, so the JSON key follows the row's current place
            // in the adapter.
            int position = getAdapterPosition();
            TradeleadEditInputWithActionItem item = (TradeleadEditInputWithActionItem) adapter.getItem(position);
            if(item == null)
                return;

            if(s == null)
                return;

            JSONObject data = item.itemRef.get().tradeLeadData;
            // Text that does not parse as a float, such as an emptied field, is ignored, and the
            // previous value stays in the data.
            try{
                if(position == 2){
                    data.put("price", Float.valueOf(s.toString()));
                }else{
                    data.put("weight", Float.valueOf(s.toString()));
                }
            }catch (Exception ex){}
        }

        @Override
        public void onClick(View v) {
            // Only the unit button opens the selector; other clicks go to FlexibleViewHolder's own
            // handling.
            if(v.getId() == R.id.btn_action){
                int position = getAdapterPosition();

                NavigationFragment navFragment = (NavigationFragment)(((Activity)v.getContext()).getFragmentManager()
                        .findFragmentById(R.id.navigation_fragment)
                );

                String tag;
                FragmentManager fm = navFragment.getCurrentManager();

                tag = SelectSystemDataFragment.class.getName();
                // A selector already registered under this tag in the current manager is reused
                // with new arguments; otherwise a new one is created.
                SelectSystemDataFragment selectSystemDataFragment = (SelectSystemDataFragment)fm.findFragmentByTag(tag);
                if(selectSystemDataFragment == null){
                    selectSystemDataFragment = new SelectSystemDataFragment();
                }

                Bundle bundle = new Bundle();
                bundle.putString("fragment_tag", TradeleadEditFragment.class.getName());
                // The selector type is the position plus two, so the price row at position 2 asks
                // for type 4. The tag argument holds the row position.
                bundle.putInt("type", position + 2);
                bundle.putInt("tag", position);
                selectSystemDataFragment.setArguments(bundle);
                navFragment.pushFragment(selectSystemDataFragment, tag, true);

            }else{
                //itemView 自己处理 onClick
                super.onClick(v);
            }
        }
    }
}
