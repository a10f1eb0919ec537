/*
 * Signs a member in and records the login. A mobile login starts when the footer row calls
 * attemptLogin with the text field and the password that the password row wrote into this
 * fragment. A QQ login starts in onClick; its answer reaches onComplete either from the QQ SDK
 * listener or through onActivityResult, and then continues as login type 2. Both paths end in
 * login, which posts to api/Membership/Login. On an id above 0 it replaces the application's
 * member, writes the login preferences that MyApplication.restoreMember reads at the next start,
 * and finishes the overlay activity.
 */
package com.ixmenia.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Root of LoginOverlayerActivity: signs in with a mobile number and password, or with QQ. A
 * successful login is stored in the "login" preferences and in the application's member, and the
 * overlay closes.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, IUiListener {
    /**
     * Written by LoginPasswordItem on every edit of the password row.
     */
    public String password = "";
    /**
     * Replaced on each QQ button tap.
     */
    public Tencent tencent;

    private EditText edtUsername;
    private RecyclerView recyclerView;
    /**
     * Holds only the password row and the footer row; the username field sits outside the list.
     */
    private FlexibleAdapter<FlexibleItem> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Make room for the translucent status bar
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            // For example, a 144 px header under a 72 px status bar becomes 216 px tall, so its
            // contents start below the bar.
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }
        Button btnBack = (Button) rlHeader.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        getView().findViewById(R.id.btn_qq).setOnClickListener(this);

        // The last account used is offered again.
        edtUsername = (EditText) getView().findViewById(R.id.edt_username);
        SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        // Only a mobile login (logintype 1) is prefilled; for QQ the stored username is an open
        // id, not a phone number.
        if (sp.getInt("logintype", 0) == 1)
            edtUsername.setText(sp.getString("username", ""));

        List<FlexibleItem> items = new ArrayList<>();
        // The footer row calls attemptLogin; the password row feeds the password field.
        items.add(new LoginPasswordItem(this));
        items.add(new LoginFooterItem(this));
        adapter = new FlexibleAdapter<>(items);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called by the footer's login button.
     */
    public void attemptLogin() {
        // The number is trimmed, but the password is sent exactly as typed, spaces included.
        String username = edtUsername.getText().toString().trim();
        if (username.length() <= 0) {
            Toast.makeText(getActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password == null || password.length() <= 0) {
            Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        ((MyApplication) getActivity().getApplicationContext()).hideKeyboard(getActivity());
        login(1, username, password);
    }

    /**
     * loginType 1 is a mobile number and password; 2 (QQ) and 3 (WeChat) send the open id and the
     * access token instead. They are stored the same way, as username and password.
     */
    private void login(final int loginType, final String username, final String secret) {
        // On the QQ path a loading dialog is already up, so it is dismissed here too before giving
        // up.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            LoadingDialogFragment.dismissLoading(getActivity());
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        // The QQ path showed the dialog in onClick; this check keeps a second one from being
        // stacked over it.
        if (!LoadingDialogFragment.isLoadingShowing(getActivity()))
            LoadingDialogFragment.showLoading(getActivity());

        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        HttpTask task = new HttpTask() {
            @Override
            protected void onPostExecute(HttpTask.HttpResponse response) {
                Activity activity = getActivity();
                // If the fragment was detached while waiting, the reply is dropped and nothing is
                // stored.
                if (activity == null)
                    return;
                LoadingDialogFragment.dismissLoading(activity);

                JSONObject object = (response == null) ? null : JsonUtils.parseJson(response.body);
                long memberId = (object == null) ? 0 : JsonUtils.getLong(object, "id");
                // No reply, or a body that is not JSON, reads as a network failure; a JSON reply
                // without an id above 0 reads as rejected credentials.
                if (memberId <= 0) {
                    Toast.makeText(activity, object == null ? "网络失败" : "账号或密码错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                CompanyProfile profile = new CompanyProfile();
                profile.parseFromJson(object);
                // The in-memory member is set first; the preferences below keep the same login for
                // the next process start.
                app.member = profile;

                SharedPreferences.Editor editor = app.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
                editor.putString("username", username);
                editor.putString("password", secret);
                editor.putInt("logintype", loginType);
                // "-999" holds the member id; MyApplication.restoreMember and clearLoginInfo use
                // the same key.
                editor.putLong("-999", memberId);
                editor.commit();

                // Finishing the host activity closes the whole login overlay, not only this
                // fragment.
                activity.finish();
            }
        };

        DeviceToken token = DeviceToken.load();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("login_type", String.valueOf(loginType));
        // These parameters match MyApplication.restoreMember, which replays the stored login; a
        // change to one needs the same change in the other.
        if (loginType == 1) {
            params.put("mobile_no", encode(username));
            params.put("password", encode(secret));
        } else {
            params.put("open_id", encode(username));
            params.put("access_token", encode(secret));
            // Any login type other than 1 and 2 is sent as WeChat.
            params.put("provider", loginType == 2 ? "qq" : "wx");
        }
        params.put("device_type", "1");
        params.put("device_token", token == null ? "" : token.deviceToken);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest(app.getApiBaseUrl() + "api/Membership/Login", params)
                .setUserAgent(DeviceInfo.describeDevice());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Unlike MyApplication.encode, null is not mapped to ""; every caller here has already
     * rejected null and empty values.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // Back leaves the overlay without signing in; the stored login is not touched.
            getActivity().finish();
        } else if (v.getId() == R.id.btn_qq) {
            // The loading dialog stays up until QQ answers; onComplete ignores answers arriving
            // after it was dismissed.
            LoadingDialogFragment.showLoading(getActivity());
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity().getApplicationContext());
            // The SDK answers through this fragment's IUiListener methods, or through
            // onActivityResult below.
            tencent.login(getActivity(), "get_user_info", this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ's answer comes through LoginOverlayerActivity. A missing or blank key_response passes
        // null on to onComplete, which then ends the attempt.
        if (requestCode == 11101) {
            JSONObject response = null;
            if (data != null && data.getExtras() != null && data.getExtras().size() > 0) {
                String content = data.getExtras().getString("key_response");
                if (content != null && content.trim().length() > 0) {
                    response = JSON.parseObject(content);
                }
            }
            onComplete(response);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(Object result) {
        if (getActivity() == null || !LoadingDialogFragment.isLoadingShowing(getActivity()))
            return;

        // The answer may be a JSONObject or a JSON string; any other type, including null, is
        // handled as a failed authorization.
        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        } else if (result instanceof String) {
            object = JSON.parseObject((String) result);
        }

        String accessToken = (object == null) ? null : JsonUtils.getString(object, "access_token");
        String openId = (object == null) ? null : JsonUtils.getString(object, "openid");
        // The token must be non-blank after trimming, and the open id only non-empty; failing
        // either ends the attempt with a toast.
        if (accessToken == null || accessToken.trim().length() <= 0 || openId == null || openId.length() <= 0) {
            LoadingDialogFragment.dismissLoading(getActivity());
            Toast.makeText(getActivity(), "授权失败!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The QQ open id becomes the stored username and the access token the stored password.
        login(2, openId, accessToken);
    }

    @Override
    public void onError(UiError error) {
        if (getActivity() == null)
            return;
        LoadingDialogFragment.dismissLoading(getActivity());
        Toast.makeText(getActivity(), error.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        if (getActivity() == null)
            return;
        // A cancelled QQ sign-in only closes the dialog, with no message.
        LoadingDialogFragment.dismissLoading(getActivity());
    }
}
