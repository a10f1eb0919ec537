// Stand-in for the QQ Connect SDK (com.tencent.connect), which no package registry serves.
// Only the members the app calls. There is no QQ service here: the user-info request answers a
// nickname made from the token's open id and a figure address (a small picture held in the
// address itself, so nothing is fetched), as JSON text through the caller's own listener
// (onComplete), on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UserInfo {

    /** A 1x1 PNG as a data address */
    static final String FIGURE = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        String openId = token.getOpenId();
        final String response = "{\"ret\":0,\"nickname\":\"QQ用户" + openId.substring(0, Math.min(6, openId.length()))
                + "\",\"figureurl_qq_2\":\"" + FIGURE + "\"}";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
