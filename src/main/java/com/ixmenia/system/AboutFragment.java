/*
 * Shows an about screen with a header image, the app version and a row that offers to phone a
 * fixed number. onCreateView inflates the layout. onActivityCreated binds the annotated views with
 * ButterKnife and configures them in initViews. onClick handles the back button and the call row;
 * the call row's confirmation dialog starts the call through PermissionUtils.
 */
package com.ixmenia.system;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.ixmenia.MainActivity;
import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.PermissionUtils;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;

import java.lang.ref.WeakReference;

public class AboutFragment extends Fragment implements View.OnClickListener{

    /**
     * Filled by ButterKnife.bind in onActivityCreated and null before then.
     */
    @BindView(R.id.btn_back)
    public Button btnBack;
    @BindView(R.id.ll_call)
    public LinearLayout llCall;
    @BindView(R.id.iv_header)
    public ImageView ivHeader;
    @BindView(R.id.tv_version)
    public TextView tvVersion;

    private void initViews() {
        RelativeLayout rlHeader = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // On API 19 and up the header grows by the status bar height; this needs a fixed layout
        // height, since adding to the negative MATCH_PARENT or WRAP_CONTENT constants would give a
        // wrong size.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = rlHeader.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(layoutParams);
        }

        btnBack.setOnClickListener(this);
        llCall.setOnClickListener(this);

        int rippleColor = ContextCompat.getColor(getActivity(), R.color.colorAccent_light);
        int rippleDarkColor = ContextCompat.getColor(getActivity(), R.color.colorAccentDark_light);
        // The ripple background uses a 4dp corner radius with separate light and dark accent
        // colors.
        int radius = DisplayUtils.dpToPx(getActivity(), 4);
        ViewCompat.setBackground(llCall, DrawableUtils.createRipple(rippleColor, rippleDarkColor, radius));

        // header image keeps a 16:9 ratio
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double imageRatio = 0.5625;
        // Example: a 1080px-wide screen gives (int)(607.5 + 0.5) = 608px.
        ivHeader.getLayoutParams().height = (int) (imageRatio * dm.widthPixels + 0.5);

        // set version info
        String title = "示例应用 android v" + DisplayUtils.getAppVersionName(getActivity());
        tvVersion.setText(title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding must come before initViews, which uses the bound fields; getView() is non-null
        // here because onCreateView returned a view.
        ButterKnife.bind(this, getView());

        initViews();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        // The dialog callback holds the activity only weakly, so if it has been collected by the
        // time the user confirms, no call is made.
        WeakReference weakActivity = new WeakReference(activity);
        if (v.getId() == R.id.btn_back) {
            // Pops the navigation stack only if the navigation fragment is found; otherwise the
            // back tap does nothing.
            NavigationFragment navigationFragment = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
        } else if (v.getId() == R.id.ll_call) {
            final String mobileNo = "13800000000";
            // A fresh dialog each time, with its title and negative and positive button labels
            // passed as arguments.
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("title", "138-0000-0000");
            bundle.putSerializable("negative_title", "取消");
            bundle.putSerializable("positive_title", "呼叫");
            dialogFragment.setArguments(bundle);
            dialogFragment.setClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        // ACTION_CALL dials without further user input and requires the CALL_PHONE
                        // permission, which PermissionUtils.call asks for until it is granted.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + mobileNo));
                        if (weakActivity != null && weakActivity.get() != null) {
                            MainActivity mm = (MainActivity)weakActivity.get();
                            PermissionUtils.call(mm, intent);
                        }
                    }
                }
            });
            // Shown on this fragment's FragmentManager and tagged with the dialog class name.
            dialogFragment.show(getFragmentManager(), AlertDialogFragment.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.sys_about, container, false);
        return view;
    }
}
