/*
 * Shows the top banner of a member's shop page in a flexible adapter list: the shop name, follower
 * and idol counts, a follow toggle and a portrait. All of it is read from the member of the owning
 * MemberDetailFragment through a weak reference. Tapping a count pushes a RelatedUsersFragment
 * onto the navigation fragment's current stack, or opens login when no one is signed in. Tapping
 * the toggle posts the relation change to the server and, on success, flips idolFlag, adjusts
 * followerCount and rebinds position 0. The portrait comes from the memory cache, then from a disk
 * file marked finished in the downloaded preferences, then from a sized download.
 */
package com.ixmenia.shop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.usercenter.RelatedUsersFragment;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MemberDetailBannerItem extends FlexibleItem
{
	/**
	 * Weak so that this list item does not keep the fragment reachable; binding and clicks read
	 * the member through get() each time.
	 */
	private WeakReference<MemberDetailFragment> fragmentRef;
	public MemberDetailBannerItem(MemberDetailFragment fragment)
	{
		super();
		fragmentRef = new WeakReference<>(fragment);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.shop_detail_banner_item;
	}

	@Override
	public int getSpanSize(int row, int column)
	{
		return row;
	}

	public ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
	{
		return new ViewHolder(view, adapter);
	}

	public static class ViewHolder extends FlexibleViewHolder
	{
		@BindView(R.id.fl_portrait)
		public FrameLayout flPortrait;
		@BindView(R.id.iv_portrait)
		public RoundedImageView ivPortrait;
		@BindView(R.id.tv_shop_name)
		public TextView tvShopName;
		@BindView(R.id.tv_follower)
		public TextView tvFollower;
		@BindView(R.id.tv_idol)
		public TextView tvIdol;
		@BindView(R.id.tv_collection)
		public TextView tvCollection;

		public ViewHolder(View view, FlexibleAdapter adapter)
		{
			super(view, adapter);
			// Binding must come first, because the annotated fields stay null until ButterKnife
			// fills them and the lines below use them.
			ButterKnife.bind(this, view);
			tvFollower.setClickable(true);
			tvFollower.setOnClickListener(this);
			tvIdol.setClickable(true);
			tvIdol.setOnClickListener(this);
			tvCollection.setClickable(true);
			tvCollection.setOnClickListener(this);
			Context context = view.getContext();
			// The portrait frame gets a rounded translucent-white background with a 33 dp radius
			// converted to pixels, e.g. 99 px at density 3.
			flPortrait.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(context, 33.0f), ContextCompat.getColor(context, R.color.material_translucent_white_400)));
			// Requests that the banner occupy a whole row rather than a single column.
			setFullSpan(true);
		}

		@Override
		public void onClick(View view)
		{
			// The clicked item is taken from the adapter at this holder's current position, and
			// its fragment supplies the shown member.
			MemberDetailBannerItem banner = (MemberDetailBannerItem) adapter.getItem(getAdapterPosition());
			Activity context = (Activity) view.getContext();
			MyApplication application = (MyApplication) view.getContext().getApplicationContext();
			// The host activity must contain a NavigationFragment under this id; related-user
			// pages are pushed onto its current fragment manager.
			NavigationFragment navigationFragment = (NavigationFragment) context.getFragmentManager().findFragmentById(R.id.navigation_fragment);
			FragmentManager fragmentManager = navigationFragment.getCurrentManager();
			if(view == tvFollower) {
				// A memberId of zero or less opens the login activity, sliding up from the bottom
				// while the current screen stays fixed.
				if(application.member.memberId <= 0) { // 未登录
					context.startActivity(new Intent(context, LoginOverlayerActivity.class));
					context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
				} else {
					// The tag joins the class name, the shown member's id and relation type 1,
					// e.g. a suffix of _42_1, so an existing list for that member and type is
					// found and pushed again instead of being rebuilt.
					String tag = RelatedUsersFragment.class.getName() + String.format("_%d_%d", banner.fragmentRef.get().member.memberId, 1);
					Fragment fragment = fragmentManager.findFragmentByTag(tag);
					if(fragment == null) {
						fragment = new RelatedUsersFragment();
						Bundle arguments = new Bundle();
						arguments.putInt("related_type", 1);
						arguments.putSerializable("cur_member", banner.fragmentRef.get().member);
						fragment.setArguments(arguments);
					}
					if(fragment != null) {
						navigationFragment.pushFragment(fragment, tag, true);
					}
				}
			} else if(view == tvIdol) {
				if(application.member.memberId <= 0) { // 未登录
					context.startActivity(new Intent(context, LoginOverlayerActivity.class));
					context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
				} else {
					// Same flow as the follower label but with relation type 2, so its tags end in
					// _2 and never match a follower list.
					String tag = RelatedUsersFragment.class.getName() + String.format("_%d_%d", banner.fragmentRef.get().member.memberId, 2);
					Fragment fragment = fragmentManager.findFragmentByTag(tag);
					if(fragment == null) {
						fragment = new RelatedUsersFragment();
						Bundle arguments = new Bundle();
						arguments.putInt("related_type", 2);
						arguments.putSerializable("cur_member", banner.fragmentRef.get().member);
						fragment.setArguments(arguments);
					}
					if(fragment != null) {
						navigationFragment.pushFragment(fragment, tag, true);
					}
				}
			} else if(view == tvCollection) {
				if(application.member.memberId <= 0) { // 未登录
					context.startActivity(new Intent(context, LoginOverlayerActivity.class));
					context.overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
				} else {
					// Without network the tap is dropped, and while the loading dialog is showing
					// further taps are ignored, so taps cannot stack requests while one is
					// pending.
					if(NetworkUtil.isNetworkAvailable(context)) {
						if(!LoadingDialogFragment.isLoadingShowing(context)) {
							LoadingDialogFragment.showLoading(context);
							DeviceToken token = DeviceToken.load();
							// A missing device token is sent as an empty device_token value.
							String deviceToken = token == null ? "" : token.deviceToken;
							// follower_id：粉丝用户ID （当前登录用户的ID）
							// idol_id：偶像用户ID （店铺的ID）
							// action：操作类型 1：添加关注 0：取消关注
							String url = application.getWebBaseUrl() + "api/Membership/SetRelation";
							HashMap<String, String> params = new HashMap<>();
							// The action inverts the current state: a member already followed
							// sends 0, otherwise 1.
							int action = banner.fragmentRef.get().member.idolFlag ? 0 : 1;
							try {
								params.put("follower_id", Long.toString(application.member.memberId));
								params.put("idol_id", Long.toString(banner.fragmentRef.get().member.memberId));
								params.put("action", Integer.toString(action));
								params.put("device_type", "1");
								params.put("device_token", deviceToken);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The task keeps only a weak reference to the activity, so if the
							// activity is gone when the reply arrives, nothing is updated.
							WeakReference<Activity> activityRef = new WeakReference<>(context);
							HttpTask task = new HttpTask() {
								@Override
								protected void onPostExecute(HttpTask.HttpResponse response) {
									onResponse(response);
								}

								protected void onResponse(HttpTask.HttpResponse response) {
									if(activityRef != null && activityRef.get() != null) {
										Activity activity = activityRef.get();
										LoadingDialogFragment.dismissLoading(activity);
										if(response.body != null && response.body.length() > 0) {
											int result = 0;
											try {
												// Reads the integer result field from the JSON body;
												// a parse error leaves result at 0, which counts as
												// failure like any value not above 0.
												result = JSON.parseObject(response.body).getIntValue("result");
											} catch (Exception e) {
												e.printStackTrace();
											}
											if(result > 0) {
												if(banner != null && banner.fragmentRef.get() != null) {
													// Local state changes only after the server reports
													// success: the flag flips and the follower count
													// moves with it, e.g. 10 becomes 11 on follow and
													// returns to 10 on unfollow.
													banner.fragmentRef.get().member.idolFlag = !banner.fragmentRef.get().member.idolFlag;
													if(banner.fragmentRef.get().member.idolFlag) {
														banner.fragmentRef.get().member.followerCount++;
													} else {
														banner.fragmentRef.get().member.followerCount--;
													}
													// Rebinding position 0 reruns bindViewHolder, which
													// refreshes the counts and the toggle's colour and
													// label.
													ViewHolder.this.adapter.notifyItemChanged(0); // 更新店铺信息
												}
											}
										}
									}
								}
							};
							HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
							// The thread pool executor lets this request run alongside other
							// AsyncTasks rather than queue behind them on the default serial
							// executor.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpTask.HttpRequest[]{request});
						}
					}
				}
			}
		}
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int row, List payloads)
	{
		bindViewHolder(adapter, (ViewHolder) holder, row, payloads);
	}

	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
	{
		// Uses shopName when it has text; a null or empty name falls back to a label built from
		// the member's name.
		if(fragmentRef.get().member.shopName != null && fragmentRef.get().member.shopName.length() > 0) {
			holder.tvShopName.setText(fragmentRef.get().member.shopName);
		} else {
			holder.tvShopName.setText(String.format("%s的店铺", fragmentRef.get().member.name));
		}
		holder.tvFollower.setText(String.format("粉丝：%d", fragmentRef.get().member.followerCount));
		holder.tvIdol.setText(String.format("关注：%d", fragmentRef.get().member.idolCount));
		Context context = holder.itemView.getContext();
		// A followed shop shows a grey ripple with the collected label; otherwise a red ripple
		// shows the plain collect label.
		if(fragmentRef.get().member.idolFlag) {
			int normalColor = ContextCompat.getColor(context, R.color.material_color_grey_800);
			int pressedColor = ContextCompat.getColor(context, R.color.material_color_grey_900);
			holder.tvCollection.setBackground(DrawableUtils.createRipple(normalColor, pressedColor, 0));
			holder.tvCollection.setText("已收藏");
		} else {
			int normalColor = ContextCompat.getColor(context, R.color.material_color_red_500);
			int pressedColor = ContextCompat.getColor(context, R.color.material_color_red_900);
			holder.tvCollection.setBackground(DrawableUtils.createRipple(normalColor, pressedColor, 0));
			holder.tvCollection.setText("收藏");
		}
		MyApplication application = (MyApplication) context.getApplicationContext();
		if(fragmentRef.get().member.portraitFileId > 0) {
			// The portrait is requested square at 40 dp in pixels, e.g. 120 px at density 3.
			int size = DisplayUtils.dpToPx(application, 40.0f);
			// Preference key recording whether the file for this id and size finished downloading,
			// e.g. 7_120_120.
			String cacheKey = String.format("%d_%d_%d", fragmentRef.get().member.portraitFileId, size, size);
			Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(fragmentRef.get().member.portraitFileId), size, size);
			if(bitmap != null) {
				holder.ivPortrait.setImageBitmap(bitmap);
			} else {
				SharedPreferences preferences = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
				// Each portrait id has its own folder under the image cache, holding one file per
				// size named like 120_120.
				String destDir = FileUtils.createCacheDir("/Images/", application) + String.format("%d", fragmentRef.get().member.portraitFileId);
				File destFile = new File(destDir);
				if(!destFile.exists()) {
					destFile.mkdirs();
				}
				String destFileName = String.format("%s/%d_%d", destDir, size, size);
				// The disk file is decoded only when the preference marks a finished download; a
				// decoded bitmap is also put into the memory cache.
				if(preferences.getBoolean(cacheKey, false)) {
					bitmap = BitmapUtils.decodeFile(destFileName);
					if(bitmap != null) {
						holder.ivPortrait.setImageBitmap(bitmap);
						BitmapCache.putBitmap(String.valueOf(fragmentRef.get().member.portraitFileId), size, size, bitmap);
					}
				}
				if(bitmap == null) {
					// When neither cache yields a bitmap, the flag is cleared before downloading,
					// so a download that never finishes leaves it false and the file is fetched
					// again on a later bind.
					preferences.edit().putBoolean(cacheKey, false).commit();
					DeviceToken token = DeviceToken.load();
					String deviceToken = token == null ? "" : token.deviceToken;
					// 下载缩小的图片
					BaseMedia media = new BaseMedia();
					// subtitle carries the sized-image URL and title carries the destination path,
					// which onDownloaded later decodes.
					media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", application.getApiBaseUrl(), fragmentRef.get().member.portraitFileId, size, size, deviceToken);
					media.title = destFileName;
					// Weak references let the callback skip the update when the item or holder has
					// been collected.
					WeakReference itemRef = new WeakReference<>(this);
					WeakReference holderRef = new WeakReference<>(holder);
					new FileDownloadTask() {
						@Override
						protected void onPostExecute(BaseMedia media)
						{// UI Thread
							onDownloaded(media);
						}

						protected void onDownloaded(BaseMedia media)
						{
							if(media != null && itemRef.get() != null && holderRef.get() != null) {
								// Only a result of type 2 is decoded; any other result leaves the
								// view as it was.
								if(media.type == 2) {
									Bitmap bitmap = BitmapUtils.decodeFile(media.title);
									if(bitmap != null) {
										SharedPreferences preferences = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
										// The flag is set only after a successful decode, which
										// lets the disk step above use the file on a later bind.
										preferences.edit().putBoolean(cacheKey, true).commit();
										((ViewHolder) holderRef.get()).ivPortrait.setImageBitmap(bitmap);
										BitmapCache.putBitmap(String.valueOf(fragmentRef.get().member.portraitFileId), size, size, bitmap);
									}
								}
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
				}
			}
		} else {
			// With no portrait id, the default portrait is shown on a white background.
			Bitmap bitmap = BitmapCache.loadResource(application.getResources(), R.drawable.default_portrait, 0, 0);
			holder.ivPortrait.setImageBitmap(bitmap);
			holder.ivPortrait.setBackgroundColor(Color.WHITE);
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter)
	{
		return createViewHolder(view, adapter);
	}
}
