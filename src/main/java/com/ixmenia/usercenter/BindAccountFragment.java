/*
 * Shows a web page inside a BridgeWebView that binds or rebinds the member's mobile number, QQ
 * account or WeChat account, then applies the result locally. onActivityCreated first registers
 * the bridge handler. It then sets up the header, loads the local page for the bind type and
 * pushes two JSON payloads into it: shared data (device token and server URLs) and account data
 * (bind type, switch flag, the third-party identity from the fragment arguments, and the member's
 * current id and mobile number). When the page calls bindCallback, the fragment rewrites the saved
 * login credentials and the in-memory member record. It also stores its arguments in the
 * application's pendingExtras under the caller's fragment tag and pops itself off the navigation
 * stack.
 */
package com.ixmenia.usercenter;

import android.app.Fragment;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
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

/**
 * Reads its arguments for bind_type (1 phone, 2 QQ, 3 WeChat), switch_flag, the bind_open_id,
 * bind_access_token, bind_portrait_url and bind_nick_name strings, and fragment_tag, which names
 * the screen that receives the result.
 */
public class BindAccountFragment extends Fragment implements View.OnClickListener {
    private BridgeWebView webView;
    /**
     * Main-looper handler, so the navigation change after a bind runs on the UI thread whichever
     * thread delivers the bridge call.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Needs the inflated view and a webView already assigned by setupBridge; without arguments
     * only the header is set up and no page is loaded.
     */
    private void setupBindPage() {
        RelativeLayout navigationBar = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // On API 19 and above the header grows by the status bar height, e.g. a 48px header with a
        // 24px status bar becomes 72px; the params are set again so the new height is applied.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = navigationBar.getLayoutParams();
            layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            navigationBar.setLayoutParams(layoutParams);
        }
        ((Button) navigationBar.findViewById(R.id.btn_back)).setOnClickListener(this);
        TextView titleView = (TextView) getView().findViewById(R.id.tv_title);
        if (getArguments() != null) {
            int bindType = getArguments().getInt("bind_type");
            int switchFlag = getArguments().getInt("switch_flag");
            // A positive switch_flag picks the rebind title over the first-bind title; a bind_type
            // other than 1, 2 or 3 leaves the title as it is in the layout.
            if (bindType == 1) {
                if (switchFlag > 0) {
                    titleView.setText("换绑手机");
                } else {
                    titleView.setText("绑定手机");
                }
            } else if (bindType == 2) {
                if (switchFlag > 0) {
                    titleView.setText("换绑QQ");
                } else {
                    titleView.setText("绑定QQ");
                }
            } else if (bindType == 3) {
                if (switchFlag > 0) {
                    titleView.setText("换绑微信");
                } else {
                    titleView.setText("绑定微信");
                }
            }
            MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
            // Only type 1 gets the mobile page; every other type, including unknown ones, loads
            // the shared third-party page.
            if (bindType == 1) {
                this.webView.loadUrl("file:///android_asset/www/member/bind_mobile.html");
            } else {
                this.webView.loadUrl("file:///android_asset/www/member/bind_third_party.html");
            }
            JSONObject commonData = new JSONObject();
            DeviceToken token = DeviceToken.load();
            String deviceToken;
            // With no stored device token an empty string is sent, so the page always receives a
            // "token" key.
            if (token == null) {
                deviceToken = "";
            } else {
                deviceToken = token.deviceToken;
            }
            commonData.put("token", deviceToken);
            commonData.put("base_url", myApplication.getApiBaseUrl());
            commonData.put("member_center_url", myApplication.getWebBaseUrl());
            // The page's reply is ignored; the call only hands data over.
            this.webView.callHandler("setGlobalData", commonData.toString(), new CallbackFunction() {
                @Override
                public void onCallBack(String responseData) {
                }
            });
            JSONObject jsonData = new JSONObject();
            jsonData.put("bind_type", Integer.valueOf(bindType));
            jsonData.put("switch_flag", Integer.valueOf(switchFlag));
            // String arguments are passed through as they are in the Bundle; ori_account_id and
            // ori_mobile_no tell the page which account is being changed.
            jsonData.put("bind_open_id", getArguments().getString("bind_open_id"));
            jsonData.put("bind_access_token", getArguments().getString("bind_access_token"));
            jsonData.put("bind_portrait_url", getArguments().getString("bind_portrait_url"));
            jsonData.put("bind_nick_name", getArguments().getString("bind_nick_name"));
            jsonData.put("ori_account_id", Long.valueOf(myApplication.member.memberId));
            jsonData.put("ori_mobile_no", myApplication.member.mobileNo);
            this.webView.callHandler("setAccountData", jsonData.toString(), new CallbackFunction() {
                @Override
                public void onCallBack(String responseData) {
                }
            });
        }
    }

    /**
     * Must run before setupBindPage, because it assigns webView, which setupBindPage uses.
     */
    private void setupBridge() {
        this.webView = (BridgeWebView) getView().findViewById(R.id.web_view);
        // Called by the page once the binding succeeded: updates stored login data and the member's bindings
        this.webView.registerHandler("bindCallback", new BridgeHandler() {
            @Override
            public void handle(JSONObject data, CallbackFunction function) {
                // When the fragment is already detached the local updates are skipped, but the
                // navigation step below is still posted.
                if (getActivity() != null) {
                    MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
                    SharedPreferences loginPreferences = myApplication.getSharedPreferences("login", 0);
                    SharedPreferences.Editor editor = loginPreferences.edit();
                    // A missing login type reads as -1, which matches no bind type, so the saved
                    // credentials are then left alone.
                    int logintype = loginPreferences.getInt("logintype", -1);
                    int accountType = getArguments().getInt("bind_type");
                    int switchFlag = getArguments().getInt("switch_flag");
                    // For a phone bind the saved username follows the new number only when the
                    // member logs in by phone (type 1). The password from the page's "password"
                    // field is saved only on a first bind (switch_flag <= 0). The in-memory mobile
                    // number is updated either way.
                    if (accountType == 1) {
                        String newMobile = JsonUtils.getString(data, "new_mobile_no");
                        if (logintype == 1) {
                            editor.putString("username", newMobile);
                            if (switchFlag <= 0) {
                                editor.putString("password", JsonUtils.getString(data, "password"));
                            }
                            editor.commit();
                        }
                        myApplication.member.mobileNo = newMobile;
                    } else {
                        String openId = getArguments().getString("bind_open_id");
                        String accessToken = getArguments().getString("bind_access_token");
                        // When the member logs in through the same service that is being bound,
                        // the open id and access token become the saved username and password.
                        if (logintype == accountType) {
                            editor.putString("username", openId);
                            editor.putString("password", accessToken);
                            editor.commit();
                        }
                        // Type 2 maps to "qq"; type 3 and any other non-phone type map to "wx".
                        String provider = "wx";
                        if (accountType == 2) {
                            provider = "qq";
                        }
                        JSONObject item = new JSONObject();
                        item.put("id", Integer.valueOf(0));
                        item.put("member_id", Long.valueOf(myApplication.member.memberId));
                        item.put("open_id", openId);
                        item.put("provider", provider);
                        item.put("nick_name", getArguments().getString("bind_nick_name"));
                        // Replaces the first entry with the same provider, so a rebind keeps one
                        // entry per provider. Setting item to null skips the append. Example: with
                        // "qq" and "wx" entries, binding WeChat overwrites index 1 and the list
                        // stays at two; with only "qq", the new "wx" item is appended. Null
                        // entries are stepped over.
                        if (myApplication.member.thirdParties != null && myApplication.member.thirdParties.size() > 0) {
                            int i = 0;
                            while (i < myApplication.member.thirdParties.size()) {
                                JSONObject oriItem = myApplication.member.thirdParties.getJSONObject(i);
                                if (oriItem == null || !provider.equals(oriItem.getString("provider"))) {
                                    i++;
                                } else {
                                    myApplication.member.thirdParties.set(i, item);
                                    item = null;
                                    break;
                                }
                            }
                            if (item != null) {
                                myApplication.member.thirdParties.add(item);
                            }
                        } else {
                            // A null or empty list is replaced by a fresh array holding just the
                            // new entry.
                            myApplication.member.thirdParties = new JSONArray();
                            myApplication.member.thirdParties.add(item);
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                            if (navigationFragment != null) {
                                if (getArguments() != null) {
                                    MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
                                    String fragmentTag = getArguments().getString("fragment_tag");
                                    // Extras already pending for fragment_tag are kept, and the
                                    // whole argument Bundle is added under "bind_arguments", so
                                    // other keys stored for that screen survive.
                                    Bundle pendingExtras = myApplication.pendingExtras.getBundle(fragmentTag);
                                    if (pendingExtras == null) {
                                        pendingExtras = new Bundle();
                                    }
                                    pendingExtras.putBundle("bind_arguments", getArguments());
                                    myApplication.pendingExtras.putBundle(fragmentTag, pendingExtras);
                                }
                                // Pops even when there are no arguments, as long as the navigation
                                // fragment is found.
                                navigationFragment.popBack(true);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back button pops without writing to pendingExtras, so the calling screen gets no
        // bind result.
        if (v.getId() == R.id.btn_back && getActivity() != null) {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setupBridge must come before setupBindPage; both use getView(), which is available here
        // because onCreateView has already run.
        super.onActivityCreated(savedInstanceState);
        setupBridge();
        setupBindPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.uc_bind_account, container, false);
    }
}
