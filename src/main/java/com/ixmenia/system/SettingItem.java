/*
 * A settings row whose content and tap action depend only on its adapter position: 1 opens the
 * store page, 2 clears the cache, 3 and 4 push UsageFragment and AboutFragment, and 5 signs out.
 * bindData sets the title, arrow, value text and icon for each position, reading cacheSize from
 * the owning SettingFragment for row 2. It keeps the loaded icon bitmap through a weak reference
 * for reuse. All rows share the section header passed in and hold the fragment only weakly.
 */
package com.ixmenia.system;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class SettingItem extends SectionableItem {

	/**
	 * Held weakly so rows do not keep the fragment reachable; it is read when row 2 binds and when
	 * the clear-cache row is tapped.
	 */
	private WeakReference<SettingFragment> fragmentRef;

	public SettingItem(SettingFragment fragment, CommonSectionHeaderItem header) {
		super(header);
		this.fragmentRef = new WeakReference<SettingFragment>(fragment);
	}

	public static class ViewHolder extends FlexibleViewHolder {

		@BindView(R.id.iv_flag)
		public RoundedImageView ivFlag;

		@BindView(R.id.tv_title)
		public TextView tvTitle;

		@BindView(R.id.tv_value)
		public TextView tvValue;

		@BindView(R.id.iv_arrow)
		public ImageView ivArrow;

		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			ButterKnife.bind(this, view);

            // Each row gets a ripple background built by DrawableUtils.createRipple from white and
            // main_background_light.
            ViewCompat.setBackground(view, DrawableUtils.createRipple(
                    ContextCompat.getColor(view.getContext(), android.R.color.white),
                    ContextCompat.getColor(view.getContext(), R.color.main_background_light),
                    0));
		}

		@Override
		public void onClick(View v) {
			Activity activity = (Activity) v.getContext();
			int pos = getFlexibleAdapterPosition();
			SettingItem item = (SettingItem) adapter.getItem(pos);

			// The cases match the positions in bindData; position 0 and any other position do
			// nothing.
			switch (pos) {
				case 1:
					Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					// FLAG_ACTIVITY_NEW_TASK lets the store app open in its own task.
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					activity.startActivity(goToMarket);
					break;
				case 2:
					// A tap while the loading dialog is up is ignored, so a second clear cannot
					// start before the first finishes.
					if (LoadingDialogFragment.isLoadingShowing(activity))
						break;

					item.fragmentRef.get().clearCache();
					break;
				case 3: {
					NavigationFragment navFragment = (NavigationFragment)
							activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
					// A fragment already stored under the class-name tag in the current manager is
					// reused before a new one is created; the same tag is then used for the push.
					FragmentManager currManager = navFragment.getCurrentManager();
					String tag = UsageFragment.class.getName();
					UsageFragment fragment = (UsageFragment) currManager.findFragmentByTag(tag);

					if (null == fragment) {
						fragment = new UsageFragment();
					}

					navFragment.pushFragment(fragment, tag);
				}
				break;
				case 4: {
					NavigationFragment navFragment = (NavigationFragment)
							activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
					FragmentManager currManager = navFragment.getCurrentManager();
					String tag = AboutFragment.class.getName();
					AboutFragment fragment = (AboutFragment) currManager.findFragmentByTag(tag);

					if (null == fragment) {
						fragment = new AboutFragment();
					}

					navFragment.pushFragment(fragment, tag);
				}
				break;
				case 5: {
					MyApplication application = (MyApplication) activity.getApplicationContext();

					// The login screen is shown first; the logout request below is sent without
					// waiting, and its result is not read.
					activity.startActivity(new Intent(activity, LoginOverlayerActivity.class));
					activity.overridePendingTransition(
							R.anim.activity_push_bottom_in, R.anim.activity_fixed);

					// 发送注销请求
					DeviceToken deviceToken = DeviceToken.load();
					// With no stored token, an empty string is sent.
					String token = null == deviceToken ? "" : deviceToken.deviceToken;

					HttpTask http = new HttpTask();
					String url = application.getApiBaseUrl() + "api/membership/Logout";
					JSONObject params = new JSONObject();

					try {
						params.put("member_id", Long.toString(application.member.memberId));
						params.put("device_type", "1");
						params.put("device_token", token);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Cleared once the request holds the member id it signs out.
					application.clearLoginInfo();

					HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
					http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{req});

				}
				break;
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.common_item_value_right;
	}

	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		bindData(adapter, (ViewHolder) holder, position, payloads);
	}

	/**
	 * Kept per item, so each row holds its own icon; held weakly, so the bitmap can still be
	 * reclaimed and then reloaded.
	 */
	private WeakReference<Bitmap> iconRef;

	public void bindData(FlexibleAdapter adapter, final ViewHolder holder, int position, List payloads) {

		// iconId stays 0 for any position outside 1 to 5, which clears the icon below.
		int iconId = 0;
		int markWidth = DisplayUtils.dpToPx(holder.itemView.getContext(), 15.0F);

		switch (position) {
			case 1:
				holder.tvTitle.setText("软件评分");
				holder.ivArrow.setVisibility(View.VISIBLE);
				holder.ivArrow.getLayoutParams().width = markWidth;
				holder.tvValue.setText("");
				iconId = R.drawable.setting_remark;
				break;
			case 2:
				holder.tvTitle.setText("清理缓存");
				holder.ivArrow.setVisibility(View.INVISIBLE);
				holder.ivArrow.getLayoutParams().width = 0;
				iconId = R.drawable.setting_delete;

				// Sizes under 1024 bytes show as "<1 Kb", sizes under 1 MiB as whole Kb rounded
				// down, and larger sizes as Mb with two decimals. For example, 5000 gives "4 Kb"
				// and 1536000 gives "1.46 Mb".
				if (fragmentRef.get().cacheSize < 1024) {
					holder.tvValue.setText("<1 Kb");
				} else if (fragmentRef.get().cacheSize < 1024 * 1024) {
					holder.tvValue.setText(
							String.format("%d Kb", fragmentRef.get().cacheSize / 1024));
				} else {
					holder.tvValue.setText(
							String.format("%.2f Mb", fragmentRef.get().cacheSize / (float)(1024 * 1024)));
				}

				break;
			case 3:
				holder.tvTitle.setText("使用帮助");
				holder.ivArrow.setVisibility(View.VISIBLE);
				holder.ivArrow.getLayoutParams().width = markWidth;
				holder.tvValue.setText("");
				iconId = R.drawable.setting_bulletin;
				break;
			case 4:
				holder.tvTitle.setText("关于银星");
				holder.ivArrow.setVisibility(View.VISIBLE);
				holder.ivArrow.getLayoutParams().width = markWidth;
				holder.tvValue.setText("");
				iconId = R.drawable.setting_about;
				break;
			case 5:
				holder.tvTitle.setText("切换账户");
				holder.ivArrow.setVisibility(View.GONE);
				holder.ivArrow.getLayoutParams().width = 0;
				iconId = R.drawable.setting_logout;
				holder.tvValue.setText("");
				break;
		}

		// 图标
		if (iconId > 0) {
			// The bitmap is reloaded when none was cached, when it was collected, or when it was
			// recycled.
			if (null == iconRef || null == iconRef.get() || iconRef.get().isRecycled()) {
				iconRef = null;

				Bitmap temp = BitmapCache.loadResource(((MyApplication) holder.itemView.getContext().getApplicationContext())
						.getResources(), iconId, 0, 0);

				// If loading fails, the icon view keeps whatever it showed before, and nothing is
				// cached.
				if (null != temp) {
					holder.ivFlag.setImageBitmap(temp);
					// NOTE: 放入弱引用
					iconRef = new WeakReference<Bitmap>(temp);
				}
			} else {
				holder.ivFlag.setImageBitmap(iconRef.get());
			}
		} else {
			iconRef = null;

			holder.ivFlag.setImageBitmap(null);
		}
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return newViewHolder(view, adapter);
	}

	@Override
	public boolean isSelectable(int position) {
		// Only position 0 is selectable.
		return position == 0;
	}

	@Override
	public boolean isLastItem(int position) {
		// Only position 3 is reported as the last item.
		return position == 3;
	}
}
