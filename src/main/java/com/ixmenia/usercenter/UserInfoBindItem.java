/*
 * A list row that shows one account binding (phone, WeChat or QQ), chosen purely by the row's
 * adapter position, using the member stored on MyApplication. bindViewHolder resets the row, fills
 * in the title, the bound or unbound status and the button label, and sets a provider icon through
 * a one-slot bitmap cache. The ViewHolder's button handler then starts the matching binding flow
 * for the same position. It reaches the hosting UserInfoFragment through a weak reference and
 * stores SDK objects and token fields on it. initViews must bind the views before any click can
 * arrive.
 */
package com.ixmenia.usercenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MainActivity;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionedItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;
import java.util.List;

public class UserInfoBindItem extends SectionedItem {
	/**
	 * Held weakly so the row does not keep the fragment alive; the click flows read and write the
	 * fragment's wxApi, tencent, openId and accessToken through it.
	 */
	private WeakReference<UserInfoFragment> hostRef;
	/**
	 * Last icon bitmap loaded for this item; held weakly so it can be reclaimed, in which case the
	 * next bind reloads it.
	 */
	private WeakReference<Bitmap> cachedFlag;
	
	public UserInfoBindItem(UserInfoFragment fragment, CommonSectionHeaderItem sectionHeaderItem) {
		super(sectionHeaderItem);
		hostRef = new WeakReference<>(fragment);
	}
	
	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		// Casts to this item's holder type, so the adapter must have built the holder through
		// createViewHolder.
		bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
	}
	
	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payload) {
		MyApplication application = (MyApplication) holder.itemView.getContext().getApplicationContext();
		// Resets to the unbound text, grey colour and bind label first, so a recycled holder never
		// keeps a previous row's binding state.
		holder.tvValue.setText("未绑定");
		holder.tvValue.setTextColor(Color.LTGRAY);
		holder.btnBind.setText("绑定");
		int resource = 0;
		// Position alone picks the provider: 5 is WeChat, 6 is QQ, and every other position shows
		// the phone number.
		switch (position) {
			case 5: {
				holder.tvTitle.setText("微信");
				resource = R.drawable.wx_icon;
				if (application.member.thirdParties != null && application.member.thirdParties.size() > 0) {
					// Every entry is scanned with no break, so if several share the provider the
					// last match wins; a missing nick_name gives an empty pair of brackets.
					for (int index = 0; index < application.member.thirdParties.size(); index++) {
						JSONObject value = application.member.thirdParties.getJSONObject(index);
						if ("wx".equals(value.getString("provider"))) {
							String nickName = JsonUtils.getString(value, "nick_name", "");
							holder.tvValue.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorAccentDark_light));
							holder.btnBind.setText("换绑");
							holder.tvValue.setText(String.format("已绑定微信[%s]", nickName));
						}
					}
				}
				break;
			}
			
			case 6: {
				holder.tvTitle.setText("QQ");
				resource = R.drawable.qq_icon;
				if (application.member.thirdParties != null && application.member.thirdParties.size() > 0) {
					for (int index = 0; index < application.member.thirdParties.size(); index++) {
						JSONObject value = application.member.thirdParties.getJSONObject(index);
						if ("qq".equals(value.getString("provider"))) {
							String nickName = JsonUtils.getString(value, "nick_name", "");
							holder.tvValue.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorAccentDark_light));
							holder.btnBind.setText("换绑");
							holder.tvValue.setText(String.format("已绑定QQ[%s]", nickName));
						}
					}
				}
				break;
			}
			
			default: {
				holder.tvTitle.setText("手机");
				resource = R.drawable.mobile_icon;
				// A null or empty number keeps the unbound defaults; otherwise the number itself
				// is shown with the change-binding label.
				if (application.member.mobileNo != null && application.member.mobileNo.length() > 0) {
					holder.tvValue.setText(application.member.mobileNo);
					holder.btnBind.setText("换绑");
					holder.tvValue.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorAccentDark_light));
				}
			}
		}
		
		// A non-positive id clears the image.
		if (resource <= 0) {
			holder.ivFlag.setImageBitmap(null);
		} else if (cachedFlag == null || cachedFlag.get() == null || cachedFlag.get().isRecycled()) {
			cachedFlag = null;
			Bitmap bitmap = BitmapCache.loadResource(application.getResources(), resource, 0, 0);
			// If loading returns null, the image view keeps what it showed before and nothing is
			// cached.
			if (bitmap != null) {
				holder.ivFlag.setImageBitmap(bitmap);
				cachedFlag = new WeakReference<>(bitmap);
			}
		} else {
			holder.ivFlag.setImageBitmap(cachedFlag.get());
		}
	}
	
	@Override
	public boolean isDraggable(int index) {
		return index == 5;
	}
	
	@Override
	public boolean isSwipeable(int index) {
		return index == 7;
	}
	
	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return newViewHolder(view, adapter);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.uc_item_userinfo_bind;
	}
	
	/**
	 * Holds one binding row; its fields are filled when initViews calls ButterKnife.bind.
	 */
	public static class ViewHolder extends FlexibleViewHolder {
		@BindView(R.id.iv_flag) public RoundedImageView ivFlag;
		@BindView(R.id.tv_title) public TextView tvTitle;
		@BindView(R.id.tv_value) public TextView tvValue;
		@BindView(R.id.btn_bind) public Button btnBind;
		
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
		}
		
		@Override
		public void onClick(View v) {
			// The cast requires the row to live inside MainActivity.
			MainActivity activity = (MainActivity) v.getContext();
			MyApplication application = (MyApplication) activity.getApplicationContext();
			if (v.getId() == R.id.btn_bind) {
				// The item is looked up at the holder's current adapter position, and that same
				// position then selects the flow: 5 WeChat, 6 QQ, 7 phone.
				UserInfoBindItem bindItem = (UserInfoBindItem) adapter.getItem(getAdapterPosition());
				switch (getAdapterPosition()) {
					case 5: {
						// Both third-party bindings require a phone number on the member; without
						// one only a toast is shown.
						if (application.member.mobileNo == null || application.member.mobileNo.length() <= 0) {
							Toast.makeText(application, "请先绑定手机号后方可绑定微信账户", Toast.LENGTH_SHORT).show();
							break;
						}
						// Does nothing while a loading dialog is already up, so repeated taps
						// cannot start a second authorisation, and nothing when the network is
						// unavailable.
						if (!LoadingDialogFragment.isLoadingShowing(activity) && NetworkUtil.isNetworkAvailable(activity)) {
							// The API object is created once and kept on the host fragment, so
							// later taps reuse it.
							if (bindItem.hostRef.get().wxApi == null) {
								bindItem.hostRef.get().wxApi = WXAPIFactory.createWXAPI(application, "YOUR_WECHAT_APP_ID", true);
							}
							// Authorisation needs the WeChat app installed and supporting at least
							// the SDK's minimum API level; otherwise the user is offered a store
							// link instead.
							if (bindItem.hostRef.get().wxApi.isWXAppInstalled() && bindItem.hostRef.get().wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT) {
								String message = "等待微信授权...";
								// The loading dialog shown here also blocks further taps through
								// the check above.
								LoadingDialogFragment.showLoadingMessage(activity, message);
								bindItem.hostRef.get().wxApi.registerApp("YOUR_WECHAT_APP_ID");
								SendAuth.Req request = new SendAuth.Req();
								request.scope = "snsapi_userinfo";
								// WeChat returns this state value with its response, letting the
								// response handler recognise this bind request.
								request.state = "wx_jb_login";
								bindItem.hostRef.get().wxApi.sendReq(request);
							} else {
								// Reuses a dialog already registered under the same tag instead of
								// stacking a second one.
								AlertDialogFragment dialog = (AlertDialogFragment) activity.getFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName());
								if (dialog == null) {
									dialog = new AlertDialogFragment();
								}
								if (dialog != null) {
									Bundle bundle = new Bundle();
									bundle.putSerializable("title", "信息提示");
									bundle.putSerializable("message", "未安装微信/微信版本过低，请先先下载android版微信");
									bundle.putSerializable("negative_title", "以后再说");
									bundle.putSerializable("positive_title", "去下载");
									dialog.setArguments(bundle);
									dialog.setClickListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												Uri uri = Uri.parse("market://details?id=com.tencent.mm");
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												activity.startActivity(intent);
											}
										}
									});
									dialog.show(activity.getFragmentManager(), AlertDialogFragment.class.getName());
								}
							}
						}
						break;
					}
					
					case 6: {
						if (application.member.mobileNo == null || application.member.mobileNo.length() <= 0) {
							Toast.makeText(application, "请先绑定手机号后方可绑定QQ账户", Toast.LENGTH_SHORT).show();
							break;
						}
						if (!LoadingDialogFragment.isLoadingShowing(activity) && NetworkUtil.isNetworkAvailable(activity)) {
							String message = "等待QQ授权...";
							LoadingDialogFragment.showLoadingMessage(activity, message);
							// A fresh Tencent instance is created on each tap and stored on the
							// host, and the host fragment itself is passed as the login listener.
							bindItem.hostRef.get().tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
							bindItem.hostRef.get().tencent.login(activity, "get_user_info", bindItem.hostRef.get());
						}
						break;
					}
					
					case 7: {
						// 1 when the member already has a phone number, otherwise 0.
						int bindPhone = application.member.mobileNo != null && application.member.mobileNo.length() > 0 ? 1 : 0;
						// Clears the host's openId and accessToken before opening the bind screen,
						// so that screen sees no values left by an earlier WeChat or QQ flow.
						bindItem.hostRef.get().openId = null;
						bindItem.hostRef.get().accessToken = null;
						bindItem.hostRef.get().showBindFragment(1, bindPhone, null, null);
						break;
					}
				}
			} else {
				super.onClick(v);
			}
		}
		
		@Override
		public void initViews() {
			ButterKnife.bind(this, itemView);
			// The button must route clicks here, because onClick only handles the btn_bind id and
			// passes everything else to the superclass.
			btnBind.setOnClickListener(this);
			
			int strokeColor = ContextCompat.getColor(itemView.getContext(), R.color.colorAccent_light);
			int sideLength = DisplayUtils.dpToPx(itemView.getContext(), 4);
			
			// The normal and pressed drawables differ only in fill, transparent versus this
			// translucent colour, and share the accent stroke and corner size.
			int normalColor = Color.parseColor("#22ffab40");
			GradientDrawable normal = DrawableUtils.createStrokedRect(sideLength, Color.TRANSPARENT, 2, strokeColor);
			GradientDrawable pressed = DrawableUtils.createStrokedRect(sideLength, normalColor, 2, strokeColor);
			
			ViewCompat.setBackground(btnBind, DrawableUtils.createStateList(normal, pressed));
		}
	}
}
