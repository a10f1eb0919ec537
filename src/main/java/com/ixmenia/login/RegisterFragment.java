/*
 * Hosts the local registration page in a bridged web view and handles the two calls the page makes
 * back into the app. onActivityCreated first finds the web view and registers the "toPrivacy" and
 * "registerCallback" handlers, then loads the page and sends it the device token and base URLs
 * through "setGlobalData". A completed registration copies the member into the application object,
 * stores login details in the "login" preferences and finishes the activity. The static setupPage
 * is shared with the forgotten-password page.
 */
package com.ixmenia.login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.jsbridge.BridgeHandler;
import com.solbetec.jsbridge.BridgeWebView;
import com.solbetec.jsbridge.CallbackFunction;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in setupJsBridge and read by setupPage, so it is null until the bridge is set up.
     */
    private BridgeWebView webView;
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_register, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupJsBridge assigns webView, which setupPage passes on, so swapping
        // these would hand setupPage a null view.
        setupJsBridge();
        setupPage();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    private void setupJsBridge(){
        webView = (BridgeWebView)getView().findViewById(R.id.web_view);

        // Pushes the privacy page onto the navigation stack, reusing a fragment already held under
        // the class-name tag in the current manager instead of creating a second one.
        webView.registerHandler("toPrivacy", new BridgeHandler() {
            @Override
            public void handle(JSONObject data, CallbackFunction callback) {
                NavigationFragment f = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);

                if(f != null) {
                    FragmentManager fm = f.getCurrentManager();
                    String tag = PrivacyFragment.class.getName();
                    PrivacyFragment frag = (com.ixmenia.login.PrivacyFragment) fm.findFragmentByTag(tag);

                    if (frag == null) {
                        frag = new PrivacyFragment();
                    }

                    f.pushFragment(frag, tag);
                }
            }
        });

        // Receives the new member's JSON; its fields are copied into app.member and persisted
        // before the activity is closed.
        webView.registerHandler("registerCallback", new BridgeHandler() {
            @Override
            public void handle(JSONObject data, CallbackFunction callback) {
                if(getActivity() != null) {
                    MyApplication app = (MyApplication)getActivity().getApplicationContext();
                    long memberId = JsonUtils.getLong(data, "id");
                    app.member.memberId = memberId;
                    app.member.mobileNo = JsonUtils.getString(data, "mobile_no");
                    app.member.name = JsonUtils.getString(data, "true_name");
                    // Coordinates arrive as doubles and are narrowed to float, keeping only about
                    // seven significant digits.
                    app.member.longitude = (float)JsonUtils.getDouble(data, "longitude");
                    app.member.latitude = (float)JsonUtils.getDouble(data, "latitude");
                    // Saved with login type 1 and the member id under the key "-999"; commit
                    // writes synchronously, so the values are on disk before the activity
                    // finishes.
                    SharedPreferences sp = app.getSharedPreferences("login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sed = sp.edit();
                    sed.putString("username", app.member.mobileNo);
                    sed.putString("password", JsonUtils.getString(data, "password"));
                    sed.putInt("logintype", 1);
                    sed.putLong("-999", memberId);
                    sed.commit();
                }

                // Finishing is posted to the main looper so it runs on the UI thread whichever
                // thread calls the handler; it is posted even when the activity was already gone,
                // so the null check is repeated when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        });

    }

    private void setupPage() {
        setupPage(this, this, webView, "file:///android_asset/www/member/registration.html");
    }

    /**
     * The header below the status bar, its back button, and the local page handed the app's
     * globals. ForgetPasswordFragment's page is set up the same way.
     */
    static void setupPage(Fragment fragment, View.OnClickListener onBack, BridgeWebView webView, String url) {
        // Needs the fragment's view and activity, so callers run it no earlier than
        // onActivityCreated.
        RelativeLayout layout = (RelativeLayout) fragment.getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= 19) {
            // Make room for the translucent status bar
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            lp.height += DisplayUtils.getStatusBarHeight(fragment.getActivity());
            layout.setLayoutParams(lp);
        }
        Button btnBack = (Button) layout.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(onBack);

        webView.loadUrl(url);

        DeviceToken token = DeviceToken.load();
        MyApplication app = (MyApplication)fragment.getActivity().getApplicationContext();

        JSONObject data = new JSONObject();
        // When no device token is stored, an empty string is sent instead, so the key is always
        // present.
        data.put("token", token == null ? "" : token.deviceToken);
        data.put("base_url", app.getApiBaseUrl());
        data.put("member_center_url", app.getWebBaseUrl());
        // The page's reply is ignored; the empty callback only completes the bridge call.
        webView.callHandler("setGlobalData", data.toString(), new CallbackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View view) {
        // Same back handling as the privacy page: the stack is popped only while attached and the
        // navigation fragment exists.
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
