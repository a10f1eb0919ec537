/*
 * Builds a support AlertDialog from argument keys. "title" and "message" set the text, and each of
 * "negative_title", "neutral_title" and "positive_title" that is present adds a button with that
 * label. Every button forwards to the one listener given through setClickListener, and the which
 * argument tells the buttons apart. The listener is not kept in the bundle, so a fragment that the
 * system recreates has none until it is set again.
 */
package com.solbetec.widget.dialog.alert;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragment extends DialogFragment
{
    /**
     * While this is null, button taps only close the dialog.
     */
    private DialogInterface.OnClickListener clickListener = null;

    public AlertDialogFragment()
    {
    }

    public void setClickListener( DialogInterface.OnClickListener listener )
    {
        clickListener = listener;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Bundle bundle = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if ( bundle.containsKey( "title" ))
        {
            builder.setTitle( bundle.getString( "title", null ) );
        }
        if ( bundle.containsKey( "message" ))
        {
            builder.setMessage( bundle.getString( "message", null ) );
        }
        if ( bundle.containsKey( "negative_title" ))
        {
            // The wrapper reads clickListener at tap time, so a listener set after the dialog is
            // built still receives the tap.
            builder.setNegativeButton( bundle.getString( "negative_title" ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    if ( clickListener != null )
                    {
                        clickListener.onClick( dialog, which );
                    }
                }
            } );
        }
        if ( bundle.containsKey( "neutral_title" ))
        {
            builder.setNeutralButton( bundle.getString( "neutral_title" ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    if ( clickListener != null )
                    {
                        clickListener.onClick( dialog, which );
                    }
                }
            } );
        }
        if ( bundle.containsKey( "positive_title" ))
        {
            builder.setPositiveButton( bundle.getString( "positive_title" ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    if ( clickListener != null )
                    {
                        clickListener.onClick( dialog, which );
                    }
                }
            } );
        }

        Dialog alertDialog = builder.create();

        // When present, this one flag controls both back-button cancelling and cancelling by a
        // touch outside; when absent, the dialog's defaults apply.
        if ( bundle.containsKey( "canceleable" ))
        {
            boolean isCanceleable = bundle.getBoolean( "canceleable" );

            alertDialog.setCancelable( isCanceleable );
            alertDialog.setCanceledOnTouchOutside( isCanceleable );
        }

        return alertDialog;
    }
}
