package com.solbetec.jsbridge;

/**
 * Receives the answer to a message: the page's answer to BridgeWebView.callHandler, or, given to
 * a BridgeHandler, the way to answer the page.
 */
public interface CallbackFunction {

    void onCallBack(String data);
}
