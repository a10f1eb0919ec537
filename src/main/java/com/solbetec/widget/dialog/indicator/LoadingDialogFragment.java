/*
 * Static helpers show, update and dismiss a loading dialog fragment on an activity, finding it by
 * the class name used as its fragment tag. The message travels in the fragment's arguments and is
 * also written to saved state, so a recreated dialog gets its caption back. showLoadingMessage
 * dismisses first and then shows. showLoadingTimed changes the caption of a dialog that already
 * exists and schedules its dismissal. dismissLoading allows state loss.
 */
package com.solbetec.widget.dialog.indicator;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class LoadingDialogFragment extends DialogFragment
{
    public LoadingDialogFragment()
    {

    }

    public static void showLoading( Activity activity )
    {
        showLoadingMessage( activity, null );
    }

    public static void showLoadingMessage( Activity activity, String message )
    {
        // Does nothing for an activity that is finishing.
        if ( activity.isFinishing() )
        {
            return ;
        }

        dismissLoading( activity );

            FragmentManager fragmentManager = activity.getFragmentManager();
            // If no fragment is found under the tag, a new one carries the message in its
            // arguments. If one is found, its dialog caption and its arguments are both updated,
            // so a later onCreateDialog also uses the new text.
            LoadingDialogFragment loadingDialogFragment = ( LoadingDialogFragment ) fragmentManager.findFragmentByTag( LoadingDialogFragment.class.getName() );
            if ( loadingDialogFragment == null )
            {
                loadingDialogFragment = new LoadingDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString( "message", message );
                loadingDialogFragment.setArguments( bundle );
            }
            else
            {
                LoadingDialog loadingDialog = ( LoadingDialog ) loadingDialogFragment.getDialog();
                if ( loadingDialog != null )
                {
                    loadingDialog.setMessage( message );
                }
                Bundle arguments = loadingDialogFragment.getArguments();
                if ( arguments != null )
                {
                    arguments.putString( "message", message );
                }
            }
            if ( loadingDialogFragment != null )
            {
                // Uses the same tag that every other helper searches for.
                loadingDialogFragment.show( fragmentManager, LoadingDialogFragment.class.getName() );
            }
    }


    /**
     * Acts only when the fragment and its dialog already exist; otherwise nothing is shown. It
     * replaces the caption and then dismisses the fragment after delayMillisecond on the main
     * looper. For example, with LONG_DELAY the dialog closes three seconds later.
     */
    public static void showLoadingTimed( Activity activity, String message, int delayMillisecond )
    {
        try
        {
            FragmentManager fragmentManager = activity.getFragmentManager();
            LoadingDialogFragment loadingDialogFragment = ( LoadingDialogFragment ) fragmentManager.findFragmentByTag( LoadingDialogFragment.class.getName() );
            if ( loadingDialogFragment != null )
            {
                LoadingDialog loadingDialog = ( LoadingDialog ) loadingDialogFragment.getDialog();
                if ( loadingDialog != null  )
                {
                    loadingDialog.setMessage( message );

                    // Only a weak reference is held, so the pending runnable does not keep the
                    // fragment alive; if the fragment has been collected by then, the runnable
                    // does nothing.
                    final WeakReference< LoadingDialogFragment > loadingRef = new WeakReference<LoadingDialogFragment>( loadingDialogFragment );
                    final Handler handler = new Handler( Looper.getMainLooper() );
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run()
                        {
                            if ( loadingRef != null && loadingRef.get() != null )
                            {
                                loadingRef.get().dismiss();
                            }
                        }
                    }, delayMillisecond );

                }
            }
        }
        catch ( Exception e )
        {
            // Any exception is printed rather than passed to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no fragment is found under the tag.
     */
    public static void dismissLoading( Activity activity )
    {
        try
        {
            FragmentManager fragmentManager = activity.getFragmentManager();
            LoadingDialogFragment loadingDialogFragment = ( LoadingDialogFragment ) fragmentManager.findFragmentByTag( LoadingDialogFragment.class.getName() );
            if ( loadingDialogFragment != null )
            {
                // Also called from loader callbacks (onLoadFinished), where a plain dismiss may not commit.
                loadingDialogFragment.dismissAllowingStateLoss();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the fragment exists, has a dialog, and that dialog is showing.
     */
    public static boolean isLoadingShowing( Activity activity )
    {
        FragmentManager fragmentManager = activity.getFragmentManager();
        LoadingDialogFragment loadingDialogFragment = ( LoadingDialogFragment ) fragmentManager.findFragmentByTag( LoadingDialogFragment.class.getName() );

        // dismiss() drops the dialog at once but removes the fragment later, so the fragment can
        // still be found without a dialog.
        return loadingDialogFragment != null && loadingDialogFragment.getDialog() != null && loadingDialogFragment.getDialog().isShowing();
    }

    /**
     * Saved state is checked first, then the arguments. Saved state holds only non-blank messages,
     * so a blank caption falls back to the arguments.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        String message = null;
        if ( savedInstanceState != null )
        {
            message = savedInstanceState.getString( "message" );
        }
        if ( message == null && getArguments() != null )
        {
            message = getArguments().getString( "message" );
        }

        return new LoadingDialog( getActivity(), message );
    }

    /**
     * Saves the dialog's current message, which setMessage may have changed since the arguments
     * were written.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        LoadingDialog dialog = ( LoadingDialog ) getDialog();
        if ( dialog != null )
        {
            if ( dialog.message != null && dialog.message.trim().length() > 0 )
            {
                outState.putString( "message", dialog.message );
            }
        }
    }

}
