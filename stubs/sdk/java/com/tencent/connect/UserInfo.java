// Stand-in for the QQ Connect SDK (com.tencent.connect), which no package registry serves.
// Only the members the app calls. There is no QQ service here: the user-info request answers
// "not available" through the caller's own listener (onError), on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-6, "QQ is not available", null));
            }
        });
    }
}
