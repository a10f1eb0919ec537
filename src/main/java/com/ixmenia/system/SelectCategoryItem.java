/*
 * One category row built from a server JSON object with text, id and children_count. Binding shows
 * an arrow for categories that have children, a check icon for the leaf that ends the fragment's
 * selected path, and nothing otherwise. Clicking edits the fragment's categories path and then
 * either requests the tapped category's children or refreshes every row so the check mark moves.
 * Rows hold the fragment weakly and share one section header item.
 */
package com.ixmenia.system;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectCategoryItem extends SectionableItem {
    public JSONObject data;
    private WeakReference<SelectCategoryFragment> fragmentRef;

    public SelectCategoryItem(SelectCategoryFragment fragment, JSONObject data, SelectCategoryHeaderItem headerItem) {
        super(headerItem);

        this.data = data;
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.sys_item_select_category;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return new ViewHolder(view, flexibleAdapter);
    }

    public void bindViewHolder(FlexibleAdapter flexibleAdapter, ViewHolder holder, int i, List list) {
        MyApplication application = (MyApplication) holder.itemView.getContext().getApplicationContext();
        holder.tvTitle.setText(data.getString("text"));

        // The arrow bitmap is sized to the image view's current width and height.
        if (data.getIntValue("children_count") > 0) {
            Bitmap bitmap = BitmapCache.loadResource(application.getResources(), R.drawable.arrow_gray_right, holder.ivRight.getWidth(), holder.ivRight.getHeight());
            holder.ivRight.setImageBitmap(bitmap);
        } else {
            JSONObject lastObject = null;
            if (fragmentRef.get().categories != null && fragmentRef.get().categories.size() > 0) {
                lastObject = fragmentRef.get().categories.get(fragmentRef.get().categories.size() - 1);
            }

            // The check icon is cached under a fixed key and the view size; on a miss the drawable
            // is tinted #cacaca with SRC_ATOP and stored for later rows.
            if (lastObject != null && data.getIntValue("id") == lastObject.getIntValue("id")) {
                Bitmap bitmap = BitmapCache.getBitmap("r2131231204", holder.ivRight.getWidth(), holder.ivRight.getHeight());

                if (bitmap != null) {
                    holder.ivRight.setImageBitmap(bitmap);
                } else {
                    Drawable drawable = ContextCompat.getDrawable(application, R.drawable.ucrop_ic_done);
                    bitmap = DrawableUtils.drawableToBitmap(drawable, Color.parseColor("#cacaca"), PorterDuff.Mode.SRC_ATOP);
                    if (bitmap != null) {
                        holder.ivRight.setImageBitmap(bitmap);
                        BitmapCache.putBitmap("r2131231204", holder.ivRight.getWidth(), holder.ivRight.getHeight(), bitmap);
                    }
                }
            } else {
                // Cleared explicitly so a recycled view does not keep the previous row's icon.
                holder.ivRight.setImageBitmap(null);
            }
        }
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.iv_right)
        public ImageView ivRight;

        public ViewHolder(View view, FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter);

            ButterKnife.bind(this, view);
            // Gives the row a ripple background that is white at rest and uses
            // main_background_light as the ripple colour.
            ViewCompat.setBackground(view, DrawableUtils.createRipple(
                    ContextCompat.getColor(view.getContext(), android.R.color.white),
                    ContextCompat.getColor(view.getContext(), R.color.main_background_light),
                    0));
        }

        @Override
        public void onClick(View view) {
            // Tapping the current selection only reloads its children when it has some. Otherwise
            // a leaf at the end of the path is replaced rather than stacked, then the tapped row
            // is appended. Example: path [A], taps on leaves X then Y give [A, X] then [A, Y];
            // tapping branch Z next gives [A, Z] and loads Z's children.
            SelectCategoryItem categoryItem = (SelectCategoryItem) adapter.getItem(getAdapterPosition());

            if (categoryItem != null && categoryItem.fragmentRef != null && categoryItem.fragmentRef.get() != null) {
                if (categoryItem.fragmentRef.get().categories.size() > 0) {
                    JSONObject object = categoryItem.fragmentRef.get().categories.get(categoryItem.fragmentRef.get().categories.size() - 1);
                    if (object.getIntValue("id") == categoryItem.data.getIntValue("id")) {
                        if (categoryItem.data.getIntValue("children_count") > 0) {
                            categoryItem.fragmentRef.get().loadCategories(categoryItem.data.getIntValue("id"));
                        }
                        return;
                    } else {
                        if (object.getIntValue("children_count") == 0) {
                            categoryItem.fragmentRef.get().categories.remove(categoryItem.fragmentRef.get().categories.size() - 1);
                        }
                    }
                }

                categoryItem.fragmentRef.get().categories.add(categoryItem.data);
                if (categoryItem.data.getIntValue("children_count") > 0) {
                    categoryItem.fragmentRef.get().loadCategories(categoryItem.data.getIntValue("id"));
                } else {
                    // A leaf tap changes only icons, so all rows are rebound instead of requesting
                    // new data.
                    categoryItem.fragmentRef.get().adapter.notifyItemRangeChanged(0, categoryItem.fragmentRef.get().adapter.getItemCount());
                }
            }
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, RecyclerView.ViewHolder viewHolder, int i, List list) {
        bindViewHolder(flexibleAdapter, (ViewHolder) viewHolder, i, list);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return createViewHolder(view, flexibleAdapter);
    }
}
