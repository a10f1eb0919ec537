/*
 * Hosts the password-recovery web page and listens for its resetCallback bridge message. When the
 * page reports a reset, the new password replaces the stored one if the stored login is a mobile
 * login for the same number. The fragment then pops itself off the navigation stack; the back
 * button pops it the same way.
 */
package com.ixmenia.login;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.jsbridge.BridgeHandler;
import com.solbetec.jsbridge.BridgeWebView;
import com.solbetec.jsbridge.CallbackFunction;
import com.solbetec.util.JsonUtils;

/**
 * Password recovery, pushed from the login footer. Like registration it is a local web page that
 * talks to the member centre itself; when it reports the new password, the stored login is updated
 * and the login page comes back.
 */
public class ForgetPasswordFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in setupJsBridge, which therefore has to run before the page is set up with it.
     */
    private BridgeWebView webView;
    /**
     * Bound to the main looper, so the stack pop runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_forget_password, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come before setupPage: it finds the web view and registers the handler, and
        // setupPage is given that view.
        setupJsBridge();
        RegisterFragment.setupPage(this, this, webView, "file:///android_asset/www/member/forget_password.html");
    }

    private void setupJsBridge() {
        webView = (BridgeWebView) getView().findViewById(R.id.web_view);

        webView.registerHandler("resetCallback", new BridgeHandler() {
            @Override
            public void handle(JSONObject data, CallbackFunction callback) {
                // When the fragment is detached the stored login is left alone, but the pop is
                // still posted and goBack then does nothing.
                if (getActivity() != null) {
                    // The stored password is replaced only when the stored login is this mobile
                    // number.
                    MyApplication app = (MyApplication) getActivity().getApplicationContext();
                    SharedPreferences sp = app.getSharedPreferences("login", Context.MODE_PRIVATE);
                    String mobileNo = JsonUtils.getString(data, "mobile_no");
                    // A QQ or WeChat login (logintype 2 or 3) is never changed here, since its
                    // stored password is an access token.
                    if (sp.getInt("logintype", 0) == 1 && sp.getString("username", "").equals(mobileNo)) {
                        sp.edit().putString("password", JsonUtils.getString(data, "password")).commit();
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        goBack();
                    }
                });
            }
        });
    }

    private void goBack() {
        if (getActivity() != null) {
            NavigationFragment f = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (f != null) {
                f.popBack(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        }
    }
}
