/*
 * Posted to a view to focus it and ask the input method to show the soft keyboard for it, with the
 * implicit flag.
 */
package com.solbetec.data;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ShowKeyboardRunnable implements Runnable
{
    private View view = null;

    public ShowKeyboardRunnable(View view)
    {
        super();
        this.view = view;
    }

    @Override
    public void run()
    {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        // Removes any other queued posts of this same runnable from the view, so a burst of posts
        // shows the keyboard only once.
        view.removeCallbacks(this);
    }
}
