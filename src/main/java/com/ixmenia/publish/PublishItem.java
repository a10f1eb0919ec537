/*
 * Defines one cell of the publish grid: a title, an icon resource, a span size equal to its
 * viewType, and drag and swipe flags, all fixed at construction and attached to a section header.
 * bindViewHolder loads the icon lazily and keeps only a weak reference to it, so the bitmap can be
 * collected and then reloaded on a later bind. The ViewHolder's click handler decides what to open
 * purely from the adapter position, matching the order in which PublishFragment builds its items.
 */
package com.ixmenia.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.bulletin.BulletinEditActivity;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.saleproduct.EditSaleProductActivity;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class PublishItem extends SectionableItem {
	public static class ViewHolder extends FlexibleViewHolder {
		@BindView(R.id.iv_func)
		public ImageView mIcon;
		
		@BindView(R.id.tv_func_title)
		public TextView mTitle;
		
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			
			ButterKnife.bind(this, view);
		}

		@Override
		public void onClick(View v) {
			// position of the clicked entry in the list
			int position = getAdapterPosition();
			
			Activity activity = (Activity)v.getContext();
			MyApplication app = (MyApplication)activity.getApplicationContext();
			NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
			navigationFragment.getCurrentManager();
			// Positions 1 to 7 are the category cells, and each opens a PublishCategoryFragment
			// with its label and a parent id. That screen sends the id as parent_id and uses it to
			// pick two or four columns, with ids above 3 getting two. Other positions, including
			// the blank cell at 8, do nothing.
			switch (position) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: {
				String tag = PublishCategoryFragment.class.getName();
				PublishCategoryFragment fragment = new PublishCategoryFragment();
				JSONObject category = new JSONObject();
				if (position == 1) {
					category.put("text", "钢铁");
					category.put("id", new Integer(1));
				} else if (position == 2) {
					category.put("text", "有色金属");
					category.put("id", new Integer(2));
				} else if (position == 3) {
					category.put("text", "铁合金");
					category.put("id", new Integer(3));
				} else if (position == 4) {
					category.put("text", "设备");
					category.put("id", new Integer(4));
				} else if (position == 5) {
					category.put("text", "塑料");
					category.put("id", new Integer(405));
				} else if (position == 6) {
					category.put("text", "纸");
					category.put("id", new Integer(404));
				} else if (position == 7) {
					category.put("text", "物流信息");
					category.put("id", new Integer(5));
				}
				
				// The category travels as a Serializable argument under "category", the key that
				// PublishCategoryFragment reads back.
				Bundle check = new Bundle();
				check.putSerializable("category", category);
				fragment.setArguments(check);
				navigationFragment.pushFragment(fragment, tag);
			}
				break;				
			case 10: {
				// Cases 10 to 12 require a signed-in member. With a member id of 0 or less, the
				// login overlay opens and the case breaks before any editor starts.
				if (app.member.memberId <= 0L) {
					Intent intent = new Intent(activity, LoginOverlayerActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(
							R.anim.activity_push_bottom_in, R.anim.activity_fixed);
					break;
				}	
				
				// A blank product with id 0, a zero price, a preset unit and no media is passed to
				// the product editor.
				JSONObject product = new JSONObject();
				product.put("id", new Integer(0));
				product.put("price", new Float(0.0f));
				product.put("unit", new Integer(15));
				product.put("unit_name", "元/吨");
				product.put("medias", new JSONArray());
				
				Intent intent = new Intent(activity, EditSaleProductActivity.class);
				intent.putExtra("product", product);
				activity.startActivity(intent);
				activity.overridePendingTransition(
						R.anim.activity_push_bottom_in, R.anim.activity_fixed);
			}
				break;
			case 11: {
				if (app.member.memberId <= 0L) {
					Intent intent = new Intent(activity, LoginOverlayerActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(
							R.anim.activity_push_bottom_in, R.anim.activity_fixed);
					break;
				}	
				
				// Cases 11 and 12 open the same bulletin editor with id 0 and differ only in type,
				// 1 or 2.
				JSONObject bulletin = new JSONObject();
				bulletin.put("id", new Integer(0));
				bulletin.put("type", new Integer(1));
				Intent intent = new Intent(activity, BulletinEditActivity.class);
				intent.putExtra("bulletin", bulletin);
				activity.startActivity(intent);
				activity.overridePendingTransition(
						R.anim.activity_push_bottom_in, R.anim.activity_fixed);
			}
				break;
			case 12: {
				if (app.member.memberId <= 0L) {
					Intent intent = new Intent(activity, LoginOverlayerActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(
							R.anim.activity_push_bottom_in, R.anim.activity_fixed);
					break;
				}	
				
				JSONObject bulletin = new JSONObject();
				bulletin.put("id", new Integer(0));
				bulletin.put("type", new Integer(2));
				Intent intent = new Intent(activity, BulletinEditActivity.class);
				intent.putExtra("bulletin", bulletin);
				activity.startActivity(intent);
				activity.overridePendingTransition(
						R.anim.activity_push_bottom_in, R.anim.activity_fixed);
			}
				break;
			}
		}
	}

	/**
	 * Returned as the span size, so in the 12-span grid a value of 3 gives four cells per row and
	 * a value of 4 gives three.
	 */
	private int viewType;
	
	private int iconRes;
	/**
	 * Held weakly so the decoded bitmap can be freed; bindViewHolder reloads it once it has been
	 * collected or recycled.
	 */
	private WeakReference<Bitmap> iconCache;
	private String title;
	private boolean draggable;
	private boolean swipeable;
	
	public PublishItem(
	int viewType, int iconRes, String title, boolean draggable, boolean swipeable, CommonSectionHeaderItem header) {
		super(header);
		this.viewType = viewType;
		this.iconRes = iconRes;
		this.title = title;
		this.draggable = draggable;
		this.swipeable = swipeable;
	}

	@Override
	public int getLayoutId() {
		return R.layout.publish_item;
	}

	@Override
	public int getSpanSize(int spanCount, int position) {
		return viewType;
	}
	
	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position,
			List payloads) {
		ViewHolder view = (ViewHolder)holder;
		
		view.mTitle.setText(title);
		
		// An icon resource of 0 or less, as in the blank filler cell, clears the image so a reused
		// holder does not keep a previous icon.
		if (this.iconRes <= 0) {
			view.mIcon.setImageBitmap(null);
		} else if (this.iconCache == null || this.iconCache.get() == null || this.iconCache.get().isRecycled()) {
			this.iconCache = null;
			MyApplication app = (MyApplication)view.itemView.getContext().getApplicationContext();
			// If loading returns null, the cache stays empty and the holder's image is left
			// untouched, so the load is tried again on the next bind.
			Bitmap bitmap = BitmapCache.loadResource(app.getResources(), this.iconRes, 0, 0);
			if (bitmap != null) {
				view.mIcon.setImageBitmap(bitmap);
				this.iconCache = new WeakReference<Bitmap>(bitmap);
			}
		} else {
			view.mIcon.setImageBitmap(this.iconCache.get());
		}
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view,
			FlexibleAdapter adapter) {
		return newViewHolder(view, adapter);
	}
	
	@Override
	public boolean isDraggable(int position) {
		return this.draggable;
	}
	
	@Override
	public boolean isSwipeable(int position) {
		return this.swipeable;
	}
}
