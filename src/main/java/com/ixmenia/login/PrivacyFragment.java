/*
 * Shows the privacy page in a web view under a header whose back button pops the navigation stack.
 * The layout is inflated in onCreateView, and the views are wired in onActivityCreated, once
 * getView() can return them; the back button's clicks come back to this fragment's own onClick.
 */
package com.ixmenia.login;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;

public class PrivacyFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sys_privacy, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    public PrivacyFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Meant to run once per created view; running it again on the same view would add the
     * status-bar height to the header a second time.
     */
    private void setupViews() {
        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.rl_header);
        if(Build.VERSION.SDK_INT >= 19) {
            // Make room for the translucent status bar
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            // On API 19 and later the header grows by the status-bar height, e.g. a 48px header
            // with a 24px status bar becomes 72px, so its content sits below the bar.
            lp.height += DisplayUtils.getStatusBarHeight(getActivity());
            layout.setLayoutParams(lp);
        }
        Button btnBack = (Button)layout.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        WebView wv = (WebView)getView().findViewById(R.id.wv_privacy);
        // The file name is appended directly to the web base URL, so that URL must already end
        // with its own separator.
        wv.loadUrl(((MyApplication)getActivity().getApplicationContext()).getWebBaseUrl() + "privacy.html");
    }

    @Override
    public void onClick(View view) {
        // Only the back button uses this listener; the pop happens only while the fragment is
        // attached and the navigation fragment is found.
        if(view.getId() == R.id.btn_back) {
            if(getActivity() != null) {
                NavigationFragment f = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if(f != null) {
                    f.popBack(true);
                }
            }
        }
    }
}
