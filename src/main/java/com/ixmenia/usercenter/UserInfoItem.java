/*
 * A generic title/value row in the user-info list, whose layout is passed in by the creator.
 * Binding only copies the stored title and value into the row. A click opens an editor chosen
 * purely by adapter position: 11 opens a location picker, 12 opens an area picker, and any other
 * position opens a text editor. That editor is set up with the member field to update, its current
 * value, an optional validation pattern and a keyboard type. Each screen is pushed onto the
 * activity's NavigationFragment and tagged with UserInfoFragment's class name.
 */
package com.ixmenia.usercenter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.location.SelectLocationFragment;
import com.ixmenia.system.SelectAreaFragment;
import com.ixmenia.system.TextEditFragment;
import com.solbetec.area.Area;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.SectionedItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInfoItem extends SectionedItem {
	private String title;
	/**
	 * Public so callers can change the shown value; the change appears on the next bind.
	 */
	public String value;
	/**
	 * Returned by getLayoutId; the layout must contain iv_flag, tv_title and tv_value, since the
	 * holder binds all three.
	 */
	private int layoutRes;
	
	public UserInfoItem(String title, String value, int layoutRes, CommonSectionHeaderItem sectionHeaderItem) {
		super(sectionHeaderItem);
		this.title = title;
		this.value = value;
		this.layoutRes = layoutRes;
	}
	
	public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
		return new ViewHolder(view, adapter);
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
	}
	
	public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payload) {
		holder.mTitle.setText(title);
		holder.mValue.setText(value);
	}
	
	@Override
	public boolean isDraggable(int index) {
		return index == 9;
	}
	
	@Override
	public boolean isSwipeable(int index) {
		return index == 20;
	}
	
	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return newViewHolder(view, adapter);
	}
	
	@Override
	public int getLayoutId() {
		return layoutRes;
	}
	
	public static class ViewHolder extends FlexibleViewHolder {
		@BindView(R.id.iv_flag) public RoundedImageView mFlag;
		@BindView(R.id.tv_title) public TextView mTitle;
		@BindView(R.id.tv_value) public TextView mValue;
		
		/**
		 * Binds the views in the constructor, then gives the flag image zero width and a 7dp left
		 * margin so the title starts near the row edge; the cast requires the flag's parent to be
		 * a RelativeLayout.
		 */
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			ButterKnife.bind(this, view);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFlag.getLayoutParams();
			params.width = 0;
			params.leftMargin = DisplayUtils.dpToPx(mTitle.getContext(), 7);
			mFlag.setLayoutParams(params);
		}
		
		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			
			Activity activity = (Activity) v.getContext();
			MyApplication application = (MyApplication) activity.getApplicationContext();
			// Requires a NavigationFragment at navigation_fragment; existing screens are looked up
			// in its current child manager and new ones are pushed through it.
			NavigationFragment navigation = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
			FragmentManager manager = navigation.getCurrentManager();
			
			if (position == 11) {
				SelectLocationFragment fragment = (SelectLocationFragment) manager.findFragmentByTag(SelectLocationFragment.class.getName());
				// Reuses a picker found under its class-name tag or creates one; either way, its
				// arguments are replaced.
				fragment = (fragment == null) ? new SelectLocationFragment() : fragment;
				Bundle bundle = new Bundle();
				bundle.putString("fragment_tag", UserInfoFragment.class.getName());
				bundle.putFloat("latitude", application.member.latitude);
				bundle.putFloat("longitude", application.member.longitude);
				fragment.setArguments(bundle);
				navigation.pushFragment(fragment, SelectLocationFragment.class.getName(), true);
			} else if (position == 12) {
				List<Area> areas = new ArrayList<>();
				// fullAreaIds and fullAreaName are space-separated lists read in parallel, one
				// Area per code. Codes must parse as integers, and the names need at least as many
				// entries as the codes.
				if (application.member.fullAreaIds != null && application.member.fullAreaIds.length() > 0) {
					String[] areaCodes = application.member.fullAreaIds.split(" ");
					String[] areaNames = application.member.fullAreaName.split(" ");
					for (int index = 0; index < areaCodes.length; index++) {
						String code = areaCodes[index];
						String name = areaNames[index];
						Area area = new Area();
						area.id = Integer.valueOf(code);
						area.name = name;
						area.childCount = 0;
						areas.add(area);
					}
				}
				// The root is the second-to-last area, for example 1101 for codes 11 1101 110101;
				// with zero or one area it is 0.
				int rootId = (areas != null && areas.size() > 1) ? areas.get(areas.size() - 2).id : 0;
				Fragment fragment = manager.findFragmentByTag(SelectAreaFragment.class.getName());
				fragment = (fragment == null) ? new SelectAreaFragment() : fragment;
				Bundle bundle = new Bundle();
				bundle.putString("fragment_tag", UserInfoFragment.class.getName());
				bundle.putInt("root_id", rootId);
				bundle.putInt("level", 4);
				bundle.putSerializable("areas", (Serializable) areas);
				fragment.setArguments(bundle);
				navigation.pushFragment(fragment, SelectAreaFragment.class.getName(), true);
			} else {
				// Positions without a case below leave these as null and 0, so the editor then
				// gets no title, property name or pattern.
				String title = null;
				String propertyName = null;
				String oriString = null;
				String regularExpression = null;
				int keyboardType = 0;
				Fragment fragment = manager.findFragmentByTag(TextEditFragment.class.getName());
				fragment = (fragment == null) ? new TextEditFragment() : fragment;
				Bundle bundle = new Bundle();
				bundle.putString("fragment_tag", UserInfoFragment.class.getName());
				bundle.putString("api_action_url", "api/Membership/UpdateProperty");
				bundle.putInt("text_tag", position);
				switch (position) {
					case 2: {
						title = "会员昵称";
						propertyName = "name";
						oriString = application.member.name;
						keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
						break;
					}
					
					case 3: {
						title = "电子邮箱";
						propertyName = "email";
						oriString = application.member.email;
						// Requires an @ and a final dot-separated label of 2 to 4 letters.
						regularExpression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
						keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
						break;
					}
					
					case 9: {
						title = "公司名称";
						propertyName = "company_name";
						oriString = application.member.companyName;
						keyboardType = InputType.TYPE_CLASS_TEXT;
						break;
					}
					
					case 10: {
						title = "公司简称";
						propertyName = "company_short_name";
						oriString = application.member.companyShortName;
						keyboardType = InputType.TYPE_CLASS_TEXT;
						break;
					}
					
					case 13: {
						title = "公司地址";
						propertyName = "address";
						oriString = application.member.address;
						keyboardType = InputType.TYPE_CLASS_TEXT;
						break;
					}
					
					case 14: {
						title = "企业网址";
						propertyName = "web_url";
						oriString = application.member.webUrl;
						// The scheme is optional, so a bare host containing a dot, with an
						// optional path, also passes.
						regularExpression = "(http(s)?:\\/\\/)?([\\w-]+\\.)+[\\w-]+(\\/[\\w- .\\/?%&=]*)?"; // 匹配网址
						keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
						break;
					}
					
					case 15: {
						title = "固定电话";
						propertyName = "telephone";
						oriString = application.member.telephone;
						// Either a 3-digit code starting with 0 plus 8 digits (11 in all), or a
						// 4-digit code plus 7 or 8 digits (11 or 12 in all).
						regularExpression = "^(0[0-9]{2})\\d{8}$|^(0[0-9]{3}(\\d{7,8}))$";
						keyboardType = InputType.TYPE_CLASS_PHONE;
						break;
					}
					
					case 16: {
						title = "传真号码";
						propertyName = "fax";
						oriString = application.member.fax;
						regularExpression = "^(0[0-9]{2})\\d{8}$|^(0[0-9]{3}(\\d{7,8}))$";
						keyboardType = InputType.TYPE_CLASS_PHONE;
						break;
					}
					
					case 17: {
						title = "企业税号";
						propertyName = "tax_no";
						oriString = application.member.taxNo;
						// Text class with the cap-characters flag.
						keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
						break;
					}
					
					case 18: {
						title = "收货地址";
						propertyName = "delivery_address";
						oriString = application.member.deliveryAddress;
						keyboardType = InputType.TYPE_CLASS_TEXT;
						break;
					}
					
					case 19: {
						title = "其它手机1";
						propertyName = "mobile_no2";
						oriString = application.member.mobileNo2;
						// Eleven digits starting with 1; the next two must be 13x, 145 or 147, 15x
						// except 154, 18x, or 170, 176, 177 or 178.
						regularExpression = "^1(3[0-9]|4[57]|5[0-35-9]|8[0-9]|7[0678])\\d{8}$";
						keyboardType = InputType.TYPE_CLASS_TEXT;
						break;
					}
					
					case 20: {
						title = "其它手机2";
						propertyName = "mobile_no3";
						oriString = application.member.mobileNo3;
						regularExpression = "^1(3[0-9]|4[57]|5[0-35-9]|8[0-9]|7[0678])\\d{8}$";
						keyboardType = InputType.TYPE_CLASS_TEXT;
						break;
					}
				}
				// Every editor argument is rewritten on each tap, including a null pattern when a
				// field has no validation, so a reused fragment keeps no setting from the previous
				// field.
				bundle.putString("property_name", propertyName);
				bundle.putString("ori_string", oriString);
				bundle.putString("predicate", regularExpression);
				bundle.putInt("keyboard_type", keyboardType);
				bundle.putString("title", title);
				fragment.setArguments(bundle);
				
				navigation.pushFragment(fragment, TextEditFragment.class.getName(), true);
			}
		}
	}
}
