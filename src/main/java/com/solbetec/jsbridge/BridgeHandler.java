package com.solbetec.jsbridge;

import com.alibaba.fastjson.JSONObject;

/**
 * A native handler the page can call by name (BridgeWebView.registerHandler). Runs on the main
 * thread.
 */
public interface BridgeHandler {

    /**
     * @param data     the data the page sent, as a JSON object (empty when it sent none)
     * @param callback answers the page's callback, if it gave one
     */
    void handle(JSONObject data, CallbackFunction callback);
}
