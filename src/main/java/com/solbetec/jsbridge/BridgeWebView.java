package com.solbetec.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page and app call each other's handlers by name.
 *
 * The contract with the page, with the exact JavaScript names:
 *
 * window.AndroidBridge - injected by this view
 *   AndroidBridge.send(message)
 *       message is JSON text, one of
 *       {"handlerName": "name", "data": {...}, "callbackId": "id"}
 *           calls the native handler registered under name. data is an object or JSON text
 *           (a JSON object); callbackId is optional. If the handler answers, the answer comes
 *           back as a response message (below) whose responseId is that callbackId.
 *       {"responseId": "id", "responseData": ...}
 *           answers a native call that carried callbackId id.
 *
 * window.WebViewJavascriptBridge - defined by the page
 *   WebViewJavascriptBridge.registerHandler(name, handler)    handler(data, responseCallback)
 *   WebViewJavascriptBridge.callHandler(name, data, callback)  goes out through AndroidBridge.send
 *   WebViewJavascriptBridge._handleMessageFromNative(message)
 *       called by this view (evaluateJavascript) with a message object, one of
 *       {"handlerName": "name", "data": "text", "callbackId": "id"}
 *           data is the string the app gave callHandler (the app passes JSON text, so the page
 *           JSON.parse-s it). The page calls its handler; an answer goes back with
 *           AndroidBridge.send({"responseId": "id", "responseData": answer}).
 *       {"responseId": "id", "responseData": ...}
 *           the native answer to a page call that carried callbackId id.
 *
 * Calls made with callHandler before the page has finished loading (callHandler right after
 * loadUrl) are queued and delivered in order once it has. Native handlers run on the main thread.
 */
public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";

    private static final String NATIVE_OBJECT = "AndroidBridge";
    private static final String PAGE_OBJECT = "WebViewJavascriptBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallbackFunction> callbacks = new HashMap<>();
    private final List<String> pendingMessages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean pageReady = false;
    private long nextCallbackId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeBridge(), NATIVE_OBJECT);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler handlerName with data; callback gets the page's answer.
     */
    public void callHandler(String handlerName, String data, CallbackFunction callback) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data);
        if (callback != null) {
            String callbackId = "native_cb_" + (++nextCallbackId);
            callbacks.put(callbackId, callback);
            message.put("callbackId", callbackId);
        }
        send(message);
    }

    /**
     * A new page is not ready until it has finished loading.
     */
    @Override
    public void loadUrl(String url) {
        pageReady = false;
        super.loadUrl(url);
    }

    private void send(JSONObject message) {
        String json = message.toJSONString();
        if (pageReady) {
            dispatch(json);
        } else {
            pendingMessages.add(json);
        }
    }

    private void dispatch(String json) {
        // JSON is a JavaScript literal except for these two line separators.
        String literal = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        evaluateJavascript("window." + PAGE_OBJECT + " && " + PAGE_OBJECT
                + "._handleMessageFromNative(" + literal + ");", null);
    }

    private void flushPendingMessages() {
        List<String> messages = new ArrayList<>(pendingMessages);
        pendingMessages.clear();
        for (String json : messages) {
            dispatch(json);
        }
    }

    /**
     * Handles one message from the page, on the main thread.
     */
    private void receive(String json) {
        JSONObject message;
        try {
            message = JSON.parseObject(json);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable message from the page: " + json, e);
            return;
        }
        if (message == null) {
            return;
        }

        String responseId = message.getString("responseId");
        if (responseId != null) {
            CallbackFunction callback = callbacks.remove(responseId);
            if (callback != null) {
                Object responseData = message.get("responseData");
                callback.onCallBack(responseData == null || responseData instanceof String
                        ? (String) responseData : JSON.toJSONString(responseData));
            }
            return;
        }

        String handlerName = message.getString("handlerName");
        BridgeHandler handler = handlerName == null ? null : handlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "No handler registered for " + handlerName);
            return;
        }
        final String callbackId = message.getString("callbackId");
        CallbackFunction answer = new CallbackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                response.put("responseId", callbackId);
                response.put("responseData", data);
                send(response);
            }
        };
        handler.handle(toJSONObject(message.get("data")), answer);
    }

    private static JSONObject toJSONObject(Object data) {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String && ((String) data).trim().length() > 0) {
            try {
                JSONObject object = JSON.parseObject((String) data);
                if (object != null) {
                    return object;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Handler data is not a JSON object: " + data, e);
            }
        }
        return new JSONObject();
    }

    /**
     * window.AndroidBridge. The page calls it on a background thread; messages are handled on the
     * main thread.
     */
    private class NativeBridge {

        @JavascriptInterface
        public void send(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receive(message);
                }
            });
        }
    }

    private class BridgeWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageReady = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageReady = true;
            flushPendingMessages();
        }
    }
}
