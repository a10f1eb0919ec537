// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk), which no package registry serves in the
// form the app calls. The outcome of a share, told by WbShareHandler.doResultIntent.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {

    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
