/*
 * Draws the four-tab section header of a member's shop page, with a short underline, the splitter,
 * sliding under the selected tab. The selected index is read from the owning
 * MemberDetailFragment's tabType through a weak reference. Binding repaints every tab from tabType
 * and, unless an animation is running, puts the splitter straight in place. A click on an
 * unselected tab repaints the old and new tabs and slides the splitter over 200 ms from the old
 * position. It then hands the new index to the fragment's switchTab.
 */
package com.ixmenia.shop;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.R;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractHeaderItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DrawableUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class MemberDetailSectionHeaderItem extends AbstractHeaderItem
{
	/**
	 * Weak reference to the owning fragment, whose tabType gives the selected tab index 0 to 3 and
	 * is read on every bind and click.
	 */
	private WeakReference<MemberDetailFragment> fragmentRef;
	public MemberDetailSectionHeaderItem(MemberDetailFragment fragment)
	{
		super();
		fragmentRef = new WeakReference<>(fragment);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.shop_detail_section_header_item;
	}

	@Override
	public int getSpanSize(int row, int column)
	{
		return row;
	}

	public ViewHolder createViewHolder(View v, FlexibleAdapter adapter)
	{
		return new ViewHolder(v, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int row, List payloads)
	{
		bindViewHolder(adapter, (ViewHolder) holder, row, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
	{
		Context context = holder.getContentView().getContext();
		// All four tabs are repainted on each bind, so a recycled holder keeps no stale highlight.
		for(int i = 0; i < 4; i++) {
			if(i == fragmentRef.get().tabType) {
				holder.setTabSelected(context, i);
			} else {
				holder.setTabNormal(context, i);
			}
		}
		// While an animation runs, the animator owns the splitter position, so a rebind does not
		// make it jump.
		if(!holder.animating) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Each tab is a quarter of the screen width and the splitter is inset 8 px, e.g. tab 2
			// on a 1080 px screen gives 8 + 2 × 270 = 548.
			holder.shortSpliter.setTranslationX(8.0f + fragmentRef.get().tabType * (metrics.widthPixels / 4.0f));
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter)
	{
		return createViewHolder(view, adapter);
	}

	public static class ViewHolder extends FlexibleViewHolder
	{
		@BindView(R.id.short_spliter)
		public View shortSpliter;
		@BindView(R.id.tv_tradelead)
		public TextView tvTradelead;
		@BindView(R.id.tv_product)
		public TextView tvProduct;
		@BindView(R.id.tv_bulletin)
		public TextView tvBulletin;
		@BindView(R.id.tv_bidding)
		public TextView tvBidding;

		/**
		 * True while a splitter animation runs; onClick ignores taps and bind skips repositioning
		 * meanwhile. Cancel also resets it, so a cancelled slide does not lock the tabs.
		 */
		private boolean animating = false;
		private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				animating = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		};

		public ViewHolder(View view, FlexibleAdapter adapter)
		{
			super(view, adapter, true);
			ButterKnife.bind(this, view);
			tvTradelead.setOnClickListener(this);
			tvBulletin.setOnClickListener(this);
			tvBidding.setOnClickListener(this);
			tvProduct.setOnClickListener(this);
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			// Splitter width is a quarter of the screen minus 8 px on each side, rounded, e.g.
			// 1080 / 4 − 16 = 254 px.
			shortSpliter.getLayoutParams().width = (int) (metrics.widthPixels / 4.0f - 16.0f + 0.5f);
			setFullSpan(true);
		}

		private void animateSpliter(MemberDetailSectionHeaderItem item, int newType)
		{
			// Reads the fragment's tabType as the start tab, which is why onClick calls this
			// before handing the new index to switchTab.
			DisplayMetrics metrics = item.fragmentRef.get().getActivity().getResources().getDisplayMetrics();
			float startPos = 8.0f + item.fragmentRef.get().tabType * (metrics.widthPixels / 4.0f);
			float endPos = 8.0f + newType * (metrics.widthPixels / 4.0f);
			ObjectAnimator animator = ObjectAnimator.ofFloat(shortSpliter, View.TRANSLATION_X, startPos, endPos);
			animator.setDuration(200);
			animator.addListener(animatorListener);
			animator.start();
		}

		public void setTabNormal(Context context, int tabType)
		{
			int normalColor = ContextCompat.getColor(context, R.color.material_color_grey_500);
			// Indices outside 0 to 3 fall to default and change nothing.
			switch(tabType) {
				case 0:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_tradelead);
					DrawableUtils.setCompoundDrawable(tvTradelead, drawable, 1);
					tvTradelead.setTextColor(normalColor);
					break;
				}
				case 1:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_product);
					DrawableUtils.setCompoundDrawable(tvProduct, drawable, 1);
					tvProduct.setTextColor(normalColor);
					break;
				}
				case 2:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_bulletin);
					DrawableUtils.setCompoundDrawable(tvBulletin, drawable, 1);
					tvBulletin.setTextColor(normalColor);
					break;
				}
				case 3:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_bidding);
					DrawableUtils.setCompoundDrawable(tvBidding, drawable, 1);
					tvBidding.setTextColor(normalColor);
					break;
				}
				default:
					break;
			}
		}

		public void setTabSelected(Context context, int tabType)
		{
			// The selected look swaps in the _h drawable variant and the accent colour.
			int selectedColor = ContextCompat.getColor(context, R.color.colorAccentDark_light);
			switch(tabType) {
				case 0:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_tradelead_h);
					DrawableUtils.setCompoundDrawable(tvTradelead, drawable, 1);
					tvTradelead.setTextColor(selectedColor);
					break;
				}
				case 1:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_product_h);
					DrawableUtils.setCompoundDrawable(tvProduct, drawable, 1);
					tvProduct.setTextColor(selectedColor);
					break;
				}
				case 2:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_bulletin_h);
					DrawableUtils.setCompoundDrawable(tvBulletin, drawable, 1);
					tvBulletin.setTextColor(selectedColor);
					break;
				}
				case 3:
				{
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shop_bidding_h);
					DrawableUtils.setCompoundDrawable(tvBidding, drawable, 1);
					tvBidding.setTextColor(selectedColor);
					break;
				}
				default:
					break;
			}
		}

		@Override
		public void onClick(View view)
		{
			if(animating) {
				return; // 正在动画
			}
			// The item at this holder's position gives access to the fragment and its current tab.
			MemberDetailSectionHeaderItem item = (MemberDetailSectionHeaderItem) adapter.getItem(getAdapterPosition());
			if(view == tvTradelead) {
				// Tapping the already selected tab does nothing. Otherwise the old tab is
				// repainted normal and the splitter is animated before switchTab, because both
				// read the old tabType.
				if(item.fragmentRef.get().tabType != 0) {
					setTabNormal(view.getContext(), item.fragmentRef.get().tabType);
					setTabSelected(view.getContext(), 0);
					animateSpliter(item, 0);
					item.fragmentRef.get().switchTab(0);
				}
			} else if(view == tvProduct) {
				// Same sequence for tab 1, and below for tabs 2 and 3.
				if(item.fragmentRef.get().tabType != 1) {
					setTabNormal(view.getContext(), item.fragmentRef.get().tabType);
					setTabSelected(view.getContext(), 1);
					animateSpliter(item, 1);
					item.fragmentRef.get().switchTab(1);
				}
			} else if(view == tvBulletin) {
				if(item.fragmentRef.get().tabType != 2) {
					setTabNormal(view.getContext(), item.fragmentRef.get().tabType);
					setTabSelected(view.getContext(), 2);
					animateSpliter(item, 2);
					item.fragmentRef.get().switchTab(2);
				}
			} else if(view == tvBidding) {
				if(item.fragmentRef.get().tabType != 3) {
					setTabNormal(view.getContext(), item.fragmentRef.get().tabType);
					setTabSelected(view.getContext(), 3);
					animateSpliter(item, 3);
					item.fragmentRef.get().switchTab(3);
				}
			} else {
				// Any other view falls back to the base holder's click handling.
				super.onClick(view);
			}
		}
	}
}
