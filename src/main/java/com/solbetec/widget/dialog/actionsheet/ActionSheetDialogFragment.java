/*
 * Builds an ActionSheetDialog from its argument bundle, defaulting to 3 columns, 6 actions per
 * page, a 68dp cell height and a 48dp icon. On each resume it attaches a click listener: the
 * fragment named by a tag in the arguments if it implements View.OnClickListener, otherwise the
 * host activity if it does.
 */
package com.solbetec.widget.dialog.actionsheet;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.solbetec.util.DisplayUtils;
import com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action;

import java.util.List;

public class ActionSheetDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must be set and hold a serializable List of Action under "actions"; the cast
        // is unchecked.
        List<Action> actions = (List<Action>) args.getSerializable("actions");
        int pagerSpanCount = args.getInt("pager_span_count", 3);
        int pagerActionCount = args.getInt("pager_action_count", 6);
        int itemHeight = args.getInt("item_height", DisplayUtils.dpToPx(getActivity(), 68.0F));
        int imageSize = args.getInt("item_image_size", DisplayUtils.dpToPx(getActivity(), 48.0F));
        return new ActionSheetDialog(getActivity(), actions, pagerSpanCount, pagerActionCount, itemHeight, imageSize);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionSheetDialog dialog = (ActionSheetDialog) getDialog();
        if (dialog != null) {
            // Runs on every resume, so the listener is attached again after the fragment is
            // recreated.
            String targetFragment = getArguments().getString("click_listener_fragment_tag");
            if (targetFragment != null && targetFragment.length() > 0) {
                Fragment fragment = getFragmentManager().findFragmentByTag(targetFragment);
                // When a tag is given, the activity is not tried even if no matching listener
                // fragment is found.
                if (fragment != null && fragment instanceof View.OnClickListener)
                    dialog.setClickListener((View.OnClickListener) fragment);

            } else if (getActivity() != null && getActivity() instanceof View.OnClickListener) {
                dialog.setClickListener((View.OnClickListener) getActivity());
            }
        }
    }
}
