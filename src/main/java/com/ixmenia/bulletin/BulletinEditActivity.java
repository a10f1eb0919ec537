/*
 * Hosts the bulletin editor inside a NavigationFragment. On resume it pushes BulletinEditFragment
 * if the navigation stack is empty. The back key pops that stack while it holds more than one
 * fragment and otherwise uses default handling. Finishing plays a slide-out-to-bottom exit
 * animation.
 */
package com.ixmenia.bulletin;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;

public class BulletinEditActivity extends Activity
{
    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so this exit animation replaces the default transition; the
        // screen underneath gets no enter animation.
        overridePendingTransition(0, R.anim.activity_push_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bulletin_edit_activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Stays true unless a branch below hands the key to the default Activity handler.
        boolean consumedEvent = true;

        NavigationFragment navFrag = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigation_fragment);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                //if there is a navigation back stack
                if (navFrag.fragmentStack.size() > 1)
                    navFrag.popBack(true);
                else
                    consumedEvent = super.onKeyDown(keyCode, event);
            }
            break;

            default:
                consumedEvent = super.onKeyDown(keyCode, event);
        }

        return consumedEvent;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        NavigationFragment navFrag = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if (navFrag != null)
        {
            // Only an empty stack gets the first fragment, so returning to the activity does not
            // push another copy.
            if (navFrag.fragmentStack.size() <= 0)
                navFrag.pushFragment(new BulletinEditFragment(), BulletinEditFragment.class.getName(), false);
        }
    }
}
