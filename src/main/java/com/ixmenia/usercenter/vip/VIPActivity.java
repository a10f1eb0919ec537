/*
 * Hosts the VIP screens inside the NavigationFragment declared in the layout. onResume seeds the
 * navigation stack with a VipChargeFragment only while the stack is empty. The back key pops
 * pushed fragments until one remains, and finish plays the activity_push_bottom_out exit
 * animation.
 */
package com.ixmenia.usercenter.vip;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;

public class VIPActivity extends Activity {

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish so the transition applies to this exit; 0 means no enter
        // animation for the screen beneath.
        overridePendingTransition(0, R.anim.activity_push_bottom_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_vip_activity);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent) {
        boolean returnVal = false;
        NavigationFragment fgt = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigation_fragment);
        switch (i) {
            // Key code 4 is the back key. With more than one fragment stacked it pops the top one
            // and consumes the event; otherwise the default handling runs.
            case 4:
                if (fgt.fragmentStack.size() > 1) {
                    fgt.popBack(true);
                    returnVal = true;
                } else {
                    returnVal = super.onKeyDown(i, keyevent);
                }
                break;
            default:
                returnVal = super.onKeyDown(i, keyevent);
                break;
        }
        return returnVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationFragment fgt = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if (fgt != null && fgt.fragmentStack.size() <= 0) {
            VipChargeFragment frag = new VipChargeFragment();
            fgt.pushFragment(frag, VipChargeFragment.class.getName(), false);
        }

    }
}
