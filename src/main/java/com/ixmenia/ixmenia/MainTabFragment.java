/*
 * Shows a bottom bar of four tabs and swaps the matching child fragment into one container.
 * onActivityCreated restores the saved tab index, then initTabs wires the four tab layouts and
 * shows that tab. Each click goes through onClick to switchTab, which runs a replace transaction
 * with a slide whose direction depends on the tab positions, records the new index and repaints
 * every tab icon and label. currentTab is the shared state: it picks the slide direction, filters
 * repeated clicks and is saved under "cur_index" so the tab survives recreation. initTabs needs
 * the view from onCreateView, so it runs only after the view exists.
 */
package com.ixmenia.ixmenia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmenia.future.FutureCategoriesFragment;
import com.ixmenia.home.HomeFragment;
import com.ixmenia.publish.PublishFragment;
import com.ixmenia.usercenter.UserCenterFragment;

public class MainTabFragment extends Fragment implements View.OnClickListener {
	/**
	 * Index of the selected tab, 0 to 3. switchTab treats any value other than 0, 1 or 2 as tab 3
	 * when picking the fragment, while the highlight switches ignore values outside 0 to 3.
	 */
	private int currentTab = 0;
	
	/**
	 * Needs getView() to be non-null, which holds because onActivityCreated calls it after
	 * onCreateView has returned the layout.
	 */
	private void initTabs(){
		((RelativeLayout)getView().findViewById(R.id.rl_home)).setOnClickListener(this);
		((RelativeLayout)getView().findViewById(R.id.rl_future)).setOnClickListener(this);
		((RelativeLayout)getView().findViewById(R.id.rl_publish)).setOnClickListener(this);
		((RelativeLayout)getView().findViewById(R.id.rl_user)).setOnClickListener(this);
		// currentTab equals the index passed here, so switchTab sets no slide animation and the
		// first or restored tab appears without animating.
		switchTab(currentTab);
	}
	
	/**
	 * Each case looks up that tab's icon and label by id and switches them to the highlighted
	 * drawable and accent color. Tab 1's label uses the id tvNearby, and an unknown index changes
	 * nothing.
	 */
	private void setTabSelected(int tabIndex){
		switch (tabIndex) {
		case 0:
			ImageView iv_home = (ImageView)getView().findViewById(R.id.iv_home);
			TextView tv_home = (TextView)getView().findViewById(R.id.tv_home);
			iv_home.setImageResource(R.drawable.bottom_home_h);
			tv_home.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
			break;
		case 1:
			ImageView iv_future = (ImageView)getView().findViewById(R.id.iv_future);
			TextView tv_future = (TextView)getView().findViewById(R.id.tvNearby);
			iv_future.setImageResource(R.drawable.bottom_futures_h);
			tv_future.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
			break;
		case 2:
			ImageView iv_publish = (ImageView)getView().findViewById(R.id.iv_publish);
			TextView tv_publish = (TextView)getView().findViewById(R.id.tv_publish);
			iv_publish.setImageResource(R.drawable.bottom_publish_h);
			tv_publish.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
			break;
		case 3:
			ImageView iv_user = (ImageView)getView().findViewById(R.id.iv_user);
			TextView tv_user = (TextView)getView().findViewById(R.id.tv_user);
			iv_user.setImageResource(R.drawable.bottom_usercenter_h);
			tv_user.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Mirrors setTabSelected, restoring the plain drawable and the #303030 label color for the
	 * given tab.
	 */
	private void setTabDeselected(int tabIndex){
		switch (tabIndex) {
		case 0:
			ImageView iv_home = (ImageView)getView().findViewById(R.id.iv_home);
			TextView tv_home = (TextView)getView().findViewById(R.id.tv_home);
			iv_home.setImageResource(R.drawable.bottom_home);
			tv_home.setTextColor(Color.parseColor("#303030"));
			break;
		case 1:
			ImageView iv_nearby = (ImageView)getView().findViewById(R.id.iv_future);
			TextView tv_nearby = (TextView)getView().findViewById(R.id.tvNearby);
			iv_nearby.setImageResource(R.drawable.bottom_futures);
			tv_nearby.setTextColor(Color.parseColor("#303030"));
			break;
		case 2:
			ImageView iv_classify = (ImageView)getView().findViewById(R.id.iv_publish);
			TextView tv_classify = (TextView)getView().findViewById(R.id.tv_publish);
			iv_classify.setImageResource(R.drawable.bottom_publish);
			tv_classify.setTextColor(Color.parseColor("#303030"));
			break;
		case 3:
			ImageView iv_user = (ImageView)getView().findViewById(R.id.iv_user);
			TextView tv_user = (TextView)getView().findViewById(R.id.tv_user);
			iv_user.setImageResource(R.drawable.bottom_usercenter);
			tv_user.setTextColor(Color.parseColor("#303030"));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reuses a fragment already registered under the tab's class-name tag or creates one, replaces
	 * the container content, commits, and then repaints the bar. For example, with currentTab 3
	 * and tabIndex 1, 3 > 1 picks the right-in/left-out pair; afterwards currentTab is 1, tabs 0,
	 * 2 and 3 are deselected and tab 1 is highlighted.
	 */
	public void switchTab(int tabIndex){
		// getChildFragmentManager exists on android.app.Fragment only from API 17, so older
		// devices fall back to the activity's manager.
		FragmentManager fm = Build.VERSION.SDK_INT >= 17 ? getChildFragmentManager() : getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// slide direction follows the relative position of the tabs; set before the replace, as
		// the animations apply only to operations added after them
		if(currentTab != tabIndex) {
			if (currentTab>tabIndex) {
				ft.setCustomAnimations(R.animator.fragment_slide_right_in, R.animator.fragment_slide_left_out);
			} else {
				ft.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out);
			}
		}
		if(tabIndex == 0){
			// The same class-name tag is passed to replace below, so a later switch back to this
			// tab can find the fragment by tag instead of creating another.
			Fragment fragment = fm.findFragmentByTag(HomeFragment.class.getName());
			if(fragment == null){
				fragment = new HomeFragment();
			}
			ft.replace(R.id.bjxx_frame_container, fragment,HomeFragment.class.getName());
		}else if(tabIndex == 1){
			Fragment fragment = fm.findFragmentByTag(FutureCategoriesFragment.class.getName());
			if(fragment == null){
				fragment = new FutureCategoriesFragment();
			}
			ft.replace(R.id.bjxx_frame_container,fragment,FutureCategoriesFragment.class.getName());
			
		}else if(tabIndex == 2){
			Fragment fragment = fm.findFragmentByTag(PublishFragment.class.getName());
			if(fragment == null){
				fragment = new PublishFragment();
			}
			ft.replace(R.id.bjxx_frame_container,fragment,PublishFragment.class.getName());
		}else {
			Fragment fragment = fm.findFragmentByTag(UserCenterFragment.class.getName());
			if(fragment == null){
				fragment = new UserCenterFragment();
			}
			ft.replace(R.id.bjxx_frame_container, fragment,UserCenterFragment.class.getName());
		}
		// commit only schedules the transaction, so the index and highlighting below change at
		// once rather than after the fragment is shown.
		ft.commit();
		// This must be set before the deselect steps, because they compare each tab against
		// currentTab.
		currentTab = tabIndex;
		// All non-current tabs are reset, not only the previous one, so the bar is consistent even
		// on the first call, when no tab was highlighted before.
		if(currentTab != 0){
			setTabDeselected(0);
		}
		if(currentTab != 1){
			setTabDeselected(1);
		}
		if(currentTab != 2){
			setTabDeselected(2);
		}
		if(currentTab != 3){
			setTabDeselected(3);
		}
		setTabSelected(tabIndex);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a fresh start currentTab keeps 0; the key matches the one written in
		// onSaveInstanceState.
		if(savedInstanceState!=null){
			currentTab = savedInstanceState.getInt("cur_index", 0);
		}
		initTabs();
	}

	@Override
	public void onClick(View view) {
		// Each case switches only when the tab differs, so tapping the tab already shown does
		// nothing instead of replacing its fragment with itself.
		switch(view.getId()){
			case R.id.rl_home:
				if(currentTab != 0){
					switchTab(0);
				}
				break;
			case R.id.rl_future:
				if(currentTab != 1){
					switchTab(1);
				}
				break;
			case R.id.rl_publish:
				if(currentTab != 2){
					switchTab(2);
				}
				break;
			case R.id.rl_user:
				if(currentTab != 3){
					switchTab(3);
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View first_dropdown = inflater.inflate(R.layout.firstlevel_bjxx, container,false);
		return first_dropdown;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The index goes into the bundle before super, so onActivityCreated can read it back after
		// recreation.
		outState.putInt("cur_index", currentTab);
		super.onSaveInstanceState(outState);
	}
}
