// Stand-in for the QQ Connect SDK (com.tencent.tauth), which no package registry serves.
// Only the members the app calls. The listener the app hands to sign-in, share and user-info
// requests.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
