/*
 * Hosts FolderDialog as a DialogFragment and feeds it the activity's folder list and current
 * mediaType. On dismiss it writes the lowest selected position back to activity.mediaType, so the
 * next dialog preselects the same folder.
 */
package com.solbetec.fileselector.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solbetec.fileselector.FileSelectorActivity;

public class FolderDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog folderDialog = new FolderDialog(getActivity());
        FileSelectorActivity activity = (FileSelectorActivity) getActivity();
        ((FolderDialog) folderDialog).setFolders(activity.items, activity.mediaType);
        return folderDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog instanceof FolderDialog) {
            FolderDialog folderDialog = (FolderDialog) dialog;
            FileSelectorActivity activity = (FileSelectorActivity) getActivity();
            // No selection leaves mediaType unchanged; activity is null once the fragment is
            // detached.
            if (activity != null && folderDialog.adapter.getSelectedPositions().size() > 0) {
                activity.mediaType =
                    folderDialog.adapter.getSelectedPositions().get(0);
            }
        }
        super.onDismiss(dialog);
    }
}
