/*
 * Hosts the login flow inside a NavigationFragment found by R.id.navigation_fragment. onResume
 * pushes a LoginFragment whenever the navigation stack is empty. The back key pops that stack
 * while it holds more than one fragment. Results with request code 11101 go to the LoginFragment,
 * and finish plays a slide-out-to-bottom animation.
 */
package com.ixmenia.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

public class LoginOverlayerActivity extends Activity {

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish(); 0 means no enter animation for the screen below,
        // while this one slides out.
        overridePendingTransition(0,R.anim.activity_push_bottom_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 授权结果交给登录页处理
        if(requestCode == 11101){
            NavigationFragment navFragment = (NavigationFragment)
                    getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if(navFragment != null){
                Fragment fragment = navFragment.getCurrentManager()
                        .findFragmentByTag(LoginFragment.class.getName());
                // When no LoginFragment is registered under its tag, the loading dialog is
                // dismissed and a toast shown, so the waiting indicator does not stay on screen.
                if(fragment == null || !(fragment instanceof LoginFragment)){
                    LoadingDialogFragment.dismissLoading(this);
                    Toast.makeText(this, "授权失败!",Toast.LENGTH_SHORT).show();
                }else{
                    ((LoginFragment)fragment).onActivityResult(requestCode,resultCode,data);
                }
            }
        }
        // Runs for every request code, including 11101 after the forward above.
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_overlayer);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NavigationFragment navFrg = (NavigationFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);
        boolean handled = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // With more than one fragment stacked, back pops inside the navigation; with one
                // left, the default Activity handling applies.
                if(navFrg.fragmentStack.size()>1){
                    navFrg.popBack(true);
                    handled = true;
                }else{
                    handled = super.onKeyDown(keyCode,event);
                }
                break;
            default:
                handled = super.onKeyDown(keyCode,event);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationFragment navFrg = (NavigationFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);
        // Checked on every resume, so a LoginFragment is pushed only when the stack is empty and
        // the activity never shows an empty navigation.
        if(navFrg != null && navFrg.fragmentStack.size()<=0) {
            navFrg.pushFragment(new LoginFragment(),LoginFragment.class.getName(), false);
        }
    }
}
