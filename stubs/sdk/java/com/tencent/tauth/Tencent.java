// Stand-in for the QQ Connect SDK (com.tencent.tauth), which no package registry serves.
// Only the members the app calls. There is no QQ client and no QQ service here: sign-in answers
// as a user who agreed (an open id and access token made for this call, with an expiry) and a
// share answers done, as JSON text through the caller's own listener (onComplete), on the main
// thread after the call returns, as the real SDK answers after its own screens.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.Locale;
import java.util.UUID;

public class Tencent {

    /** Lifetime in seconds of the access tokens the sign-in answers with (90 days) */
    static final String EXPIRES_IN = "7776000";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        token.setOpenId(openId);
        token.setAccessToken(accessToken, EXPIRES_IN);
        answer(listener, "{\"ret\":0,\"openid\":\"" + openId + "\",\"access_token\":\"" + accessToken
                + "\",\"expires_in\":" + EXPIRES_IN + "}");
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, "{\"ret\":0}");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, "{\"ret\":0}");
    }

    static void answer(final IUiListener listener, final String response) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
