/*
 * Hosts the NavigationFragment from saleproduct_edit_activity that stacks the sale-product editing
 * screens. onResume seeds an empty stack with EditSaleProductFragment. The back key pops pushed
 * fragments while more than one remains; otherwise default handling applies. finish plays a
 * slide-down exit animation.
 */
package com.ixmenia.saleproduct;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;

public class EditSaleProductActivity extends Activity {
    @Override
    public void finish() {
        super.finish();
        // 0 means no enter animation for the activity shown beneath.
        overridePendingTransition(0, R.anim.activity_push_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saleproduct_edit_activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        NavigationFragment navigationFragment = (NavigationFragment)getFragmentManager().findFragmentById(R.id.navigation_fragment);

        switch(keyCode){
            case KeyEvent.KEYCODE_BACK: {
                // The last remaining fragment is not popped; back then falls through to the
                // default handling.
                if (navigationFragment.fragmentStack.size() > 1) {
                    navigationFragment.popBack(true);
                    return true;
                }
                break;
            }
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        NavigationFragment navigationFragment = (NavigationFragment)getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navigationFragment == null) return;

        // The fragment is pushed only into an empty stack, so resuming after a pause does not add
        // a second editor.
        if (navigationFragment.fragmentStack.size() <= 0) {
            navigationFragment.pushFragment(new EditSaleProductFragment(), EditSaleProductFragment.class.getName(), false);
        }
    }
}
