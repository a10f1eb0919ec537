/*
 * One selectable area row in the fragment's list, grouped under a shared header. Binding shows the
 * name and picks a right-hand icon from the area and the fragment's selectedAreas: an arrow for
 * areas with children, a grey tick for the leaf that ends the path, and nothing otherwise. Tapping
 * a row edits the path, then either loads the area's children or rebinds the current rows so the
 * tick moves.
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

import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.area.Area;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectAreaItem extends com.solbetec.flexibleadapter.items.AbstractSectionableItem {
    public Area area;
    /**
     * Weak, so rows do not keep the fragment alive; it is dereferenced with get() at each use.
     */
    private WeakReference<SelectAreaFragment> fragmentRef;

	public SelectAreaItem(SelectAreaFragment fragment, Area area, SelectAreaHeaderItem header)
	{
		super(header);
		this.area=area;
        this.fragmentRef=new WeakReference<>(fragment);
	}

    @Override
    public int getLayoutId() {
        return R.layout.sys_item_select_area;
    }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        MyApplication app=(MyApplication)holder.itemView.getContext().getApplicationContext();
        holder.tvTitle.setText(this.area.name);
        // Any area with children shows the arrow, even when it is in the path.
        if(this.area.childCount>0)
        {
            Bitmap arrow= BitmapCache.loadResource(app.getResources(),R.drawable.arrow_gray_right,holder.ivRight.getWidth(),holder.ivRight.getHeight());
            holder.ivRight.setImageBitmap(arrow);
        }
        else
        {
            Area lastArea=null;
            if (fragmentRef.get().selectedAreas != null && fragmentRef.get().selectedAreas.size()>0)
            {
                lastArea=fragmentRef.get().selectedAreas.get(fragmentRef.get().selectedAreas.size() - 1);
            }
            if (lastArea!=null && area.id == lastArea.id)
            {
                // The tinted tick is cached per size under a fixed key. The first bind builds it
                // from the done drawable tinted #cacaca and stores it so later binds reuse it.
                Bitmap done= BitmapCache.getBitmap("r2131231204",holder.ivRight.getWidth(),holder.ivRight.getHeight());

                if (done!=null)
                {
                    holder.ivRight.setImageBitmap(done);
                }
                else {
                    Drawable arrow = ContextCompat.getDrawable(app, R.drawable.ucrop_ic_done);
                    done = com.solbetec.util.DrawableUtils.drawableToBitmap(arrow, Color.parseColor("#cacaca"), PorterDuff.Mode.SRC_ATOP);
                    if (done != null) {
                        holder.ivRight.setImageBitmap(done);
                        BitmapCache.putBitmap("r2131231204", holder.ivRight.getWidth(), holder.ivRight.getHeight(), done);
                    }
                }
            }
            else
            {
                // Clearing is needed because holders are recycled and may still show another row's
                // icon.
                holder.ivRight.setImageBitmap(null);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    /**
     * Position 0 is taken by the header, so the first area row is at position 1.
     */
    @Override
    public boolean isFirstItem(int i) {
    	
        return i == 1;
    }

	/**
	 * True only when i equals the size of the adapter's current items; an empty or null list never
	 * gives true.
	 */
	@Override
	public boolean isLastItem(int i)
	{
        List<com.solbetec.flexibleadapter.items.FlexibleItem> items = this.fragmentRef.get().adapter.getCurrentItems();
        if (items!=null && items.size()>0 && i==items.size()) return true;
        return false;
	}

	public static class ViewHolder  extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder {
        @BindView(R.id.tv_title)
        public TextView tvTitle;

        @BindView(R.id.iv_right)
        public ImageView ivRight;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);
            // Each row gets a ripple background from white to the light main background colour.
            ViewCompat.setBackground(view, com.solbetec.util.DrawableUtils.createRipple(ContextCompat.getColor(view.getContext(), android.R.color.white), ContextCompat.getColor(view.getContext(), R.color.main_background_light), 0));
        }
		
		@Override
		public void onClick(View view)
		{
			SelectAreaItem item=(SelectAreaItem)adapter.getItem(getAdapterPosition());
            if (item!=null && item.fragmentRef!=null && item.fragmentRef.get()!=null)
            {
            	  // Example with the path [P, X], X last. Tapping X again reloads X's children if
            	  // it has any and otherwise does nothing. Tapping Y when X is a leaf or on Y's
            	  // level gives [P, Y]. Otherwise tapping Y appends it, giving [P, X, Y]. With an
            	  // empty path the area is simply added.
            	  if (item.fragmentRef.get().selectedAreas.size()>0)
                {
                    Area topArea = item.fragmentRef.get().selectedAreas.get(item.fragmentRef.get().selectedAreas.size() - 1);
            		if (topArea.id==item.area.id)
                    {
            			if (item.area.childCount>0)
                        {
                            item.fragmentRef.get().loadAreas(item.area.id);
                        }
            			return;
            		}
                	// A leaf or a sibling on the same level replaces the last selection
                	if (topArea.childCount == 0 || topArea.levelId== item.area.levelId)
                    {
                        item.fragmentRef.get().selectedAreas.remove( item.fragmentRef.get().selectedAreas.size()- 1);
                    }
                }
	            // The path changes before the refresh below because binding reads selectedAreas to
	            // place the tick.
	            item.fragmentRef.get().selectedAreas.add( item.area);
                // A parent loads its children. A leaf keeps the current list and calls adapter.notifyItemRangeChanged
                // over it instead of loading a new one.
                if (item.area.childCount > 0)
                {
                    item.fragmentRef.get().loadAreas(item.area.id);
                } else {
                    item.fragmentRef.get().adapter.notifyItemRangeChanged(0,  item.fragmentRef.get().adapter.getItemCount());
                }
            }
		}
	}
}
