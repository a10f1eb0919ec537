/*
 * Creates the action sheet from argument keys: "title" for the header, "destruct", "cancel", and
 * "others", where "others" is a serialized list of items. Arguments must be set before the dialog
 * is created. Any key that is absent arrives as null and its part is left out, except cancel,
 * which falls back to a default item.
 */
package com.solbetec.widget.dialog.actionsheet2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.List;

public class ActionSheetDialogFragment extends DialogFragment
{

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Bundle bundle = getArguments();
        String header = bundle.getString( "title", null );
        ActionSheetDialog.ActionSheetItem destruct = ( ActionSheetDialog.ActionSheetItem ) bundle.getSerializable( "destruct" );
        ActionSheetDialog.ActionSheetItem cancel = ( ActionSheetDialog.ActionSheetItem ) bundle.getSerializable( "cancel" );
        if ( cancel == null )
        {
            // The default cancel item uses the one-argument constructor, so its no-op listener
            // still lets a tap close the sheet.
            cancel = new ActionSheetDialog.ActionSheetItem( "取消" );
        }
        List< ActionSheetDialog.ActionSheetItem > other = ( List< ActionSheetDialog.ActionSheetItem > ) bundle.getSerializable( "others" );

        ActionSheetDialog dialog = new ActionSheetDialog( getActivity(), header, destruct, cancel, other );

        return dialog;
    }

}
