/*
 * Hosts the trade lead editor inside a NavigationFragment. onResume pushes TradeleadEditFragment
 * as the root page when the navigation stack is empty. The back key pops pages while more than one
 * is stacked, and finish plays a closing animation.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;

public class TradeleadEditActivity extends Activity
{
    /**
     * The transition is set right after super.finish, so closing uses no enter animation and
     * activity_push_bottom_out as the exit.
     */
    @Override
    public void finish() { super.finish(); overridePendingTransition(0, R.anim.activity_push_bottom_out); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tradelead_edit_activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NavigationFragment fragment = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigation_fragment);

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // With more than one page, back pops the top page and is consumed. With one page
                // or fewer there is no break, so control falls into default and the activity
                // handles back as usual.
                if(fragment.fragmentStack.size()> 1)
                {
                    fragment.popBack(true);
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();


        NavigationFragment fragment = (NavigationFragment)getFragmentManager().
                findFragmentById(R.id.navigation_fragment);
        // The empty-stack check means the root page is pushed once; later resumes find it already
        // on the stack.
        if(fragment != null && fragment.fragmentStack.size() <= 0)
            fragment.pushFragment(new TradeleadEditFragment(), TradeleadEditFragment.class.getName(), false);
    }
}
