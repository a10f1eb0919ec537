package com.ixmenia.ixmenia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ixmenia.overlay.SplashFragment;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.solbetec.fragments.NavigationFragment;

/**
 * The launcher. Hosts navigation_fragment, whose stack starts with MainTabFragment, and shows the
 * splash over it until the guide has been swiped away once.
 */
public class MainActivity extends Activity implements WbShareCallback {

	/**
	 * Created by MarketInfoFragment on its first Weibo share; the share result comes back through
	 * onNewIntent.
	 */
	public WbShareHandler shareHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// SplashFragment writes "guidshown" once its guide is swiped away. A recreated activity
		// does not show the splash again.
		if (savedInstanceState == null
				&& getSharedPreferences("start", Context.MODE_PRIVATE).getInt("guidshown", 0) != 1) {
			// The splash runs full screen; it restores the system UI when it removes itself.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			getFragmentManager().beginTransaction()
					.add(R.id.fl_main_root, new SplashFragment(), SplashFragment.class.getName())
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		NavigationFragment fragment = (NavigationFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_fragment);
		// The tab screen is pushed only when the stack is empty, so resuming never adds a second
		// copy.
		if (fragment != null && fragment.fragmentStack.size() <= 0)
			fragment.pushFragment(new MainTabFragment(), MainTabFragment.class.getName(), false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NavigationFragment fragment = (NavigationFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_fragment);

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back pops within the navigation stack while more than one fragment is on it.
				// With only the tab screen left, the default handling closes the app.
				if (fragment != null && fragment.fragmentStack.size() > 1) {
					fragment.popBack(true);
					return true;
				}
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// QQ sign-in answers the activity; the answer belongs to the screen on top of the stack,
		// which started it.
		if (requestCode == 11101) {
			NavigationFragment navFragment = (NavigationFragment) getFragmentManager()
					.findFragmentById(R.id.navigation_fragment);
			if (navFragment != null && navFragment.fragmentStack.size() > 0) {
				String tag = navFragment.fragmentStack.get(navFragment.fragmentStack.size() - 1).tag;
				Fragment fragment = navFragment.getCurrentManager().findFragmentByTag(tag);
				if (fragment != null)
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (shareHandler != null)
			shareHandler.doResultIntent(intent, this);
	}

	@Override
	public void onWbShareSuccess() {
		Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onWbShareCancel() {
		Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onWbShareFail() {
		Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
	}
}
