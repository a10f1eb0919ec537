package com.ixmenia.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;

/**
 * Hosts navigation_fragment for the global search. Its stack starts with SearchFragment, whose
 * cancel button finishes this activity; every result screen is pushed on the same stack.
 */
public class SearchActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NavigationFragment fragment = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigation_fragment);

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back pops within the navigation stack while more than one fragment is on it.
                // With only the search page left, the default handling closes the activity.
                if(fragment != null && fragment.fragmentStack.size() > 1)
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

        NavigationFragment fragment = (NavigationFragment) getFragmentManager().
                findFragmentById(R.id.navigation_fragment);
        // The search page is pushed only when the stack is empty, so resuming never adds a second
        // copy.
        if(fragment != null && fragment.fragmentStack.size() <= 0)
            fragment.pushFragment(new SearchFragment(), SearchFragment.class.getName(), false);
    }
}
