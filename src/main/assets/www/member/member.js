/*
 * Shared part of the member pages (registration, password reset, mobile binding,
 * third-party binding).
 * The app talks to these pages through window.WebViewJavascriptBridge:
 *   the app calls the page's handlers "setGlobalData" ({token, base_url, member_center_url})
 *   and "setAccountData" (binding pages); the page calls the app's handlers
 *   "registerCallback", "bindCallback", "resetCallback" and "toPrivacy".
 *
 * The app's BridgeWebView injects window.AndroidBridge (send(JSON text)) and calls
 * WebViewJavascriptBridge._handleMessageFromNative(message) once the page has loaded; the page
 * defines WebViewJavascriptBridge itself, below. Messages are {handlerName, data, callbackId}
 * (a call) or {responseId, responseData} (the answer to the call that carried callbackId).
 */
if (!window.WebViewJavascriptBridge) {
    window.WebViewJavascriptBridge = (function () {
        var handlers = {};
        var callbacks = {};
        var nextId = 0;

        function send(message) {
            window.AndroidBridge.send(JSON.stringify(message));
        }

        return {
            registerHandler: function (name, handler) {
                handlers[name] = handler;
            },
            callHandler: function (name, data, callback) {
                var message = { handlerName: name, data: data };
                if (callback) {
                    message.callbackId = 'page_cb_' + (++nextId);
                    callbacks[message.callbackId] = callback;
                }
                send(message);
            },
            _handleMessageFromNative: function (message) {
                if (typeof message === 'string') message = JSON.parse(message);
                if (message.responseId) {
                    var callback = callbacks[message.responseId];
                    delete callbacks[message.responseId];
                    if (callback) callback(message.responseData);
                    return;
                }
                var handler = handlers[message.handlerName];
                if (!handler) return;
                var callbackId = message.callbackId;
                handler(message.data, callbackId ? function (answer) {
                    send({ responseId: callbackId, responseData: answer });
                } : null);
            }
        };
    })();
}

var Member = (function () {
    var globalData = { token: '', base_url: '', member_center_url: '' };
    var readyCallbacks = [];

    function parse(data) {
        if (data === undefined || data === null || data === '') return {};
        if (typeof data === 'string') {
            try { return JSON.parse(data); } catch (e) { return {}; }
        }
        return data;
    }

    function withBridge(callback) {
        if (window.WebViewJavascriptBridge) {
            callback(window.WebViewJavascriptBridge);
        } else {
            document.addEventListener('WebViewJavascriptBridgeReady', function () {
                callback(window.WebViewJavascriptBridge);
            }, false);
        }
    }

    /* Registers a page handler; the app's data arrives parsed. */
    function on(name, handler) {
        withBridge(function (bridge) {
            bridge.registerHandler(name, function (data, responseCallback) {
                var result = handler(parse(data));
                if (responseCallback) responseCallback(result === undefined ? {} : result);
            });
        });
    }

    /* Calls a handler of the app with a plain object. */
    function call(name, data, callback) {
        withBridge(function (bridge) {
            bridge.callHandler(name, data || {}, function (response) {
                if (callback) callback(parse(response));
            });
        });
    }

    on('setGlobalData', function (data) {
        globalData.token = data.token || '';
        globalData.base_url = data.base_url || '';
        globalData.member_center_url = data.member_center_url || '';
        var callbacks = readyCallbacks;
        readyCallbacks = [];
        for (var i = 0; i < callbacks.length; i++) callbacks[i](globalData);
    });

    /* Runs callback once the server address is known. */
    function whenReady(callback) {
        if (globalData.base_url) callback(globalData); else readyCallbacks.push(callback);
    }

    /* POSTs a JSON body to base_url + path; the server answers {"result": n}, n > 0 on success.
     * Sent as text/plain, a simple cross-origin request from the file:// page (no preflight). */
    function post(path, body, done) {
        whenReady(function (g) {
            body.device_type = '1';
            body.device_token = g.token;
            var xhr = new XMLHttpRequest();
            xhr.open('POST', g.base_url + path, true);
            xhr.setRequestHeader('Content-Type', 'text/plain;charset=UTF-8');
            xhr.onreadystatechange = function () {
                if (xhr.readyState !== 4) return;
                var answer = {};
                if (xhr.status === 200) {
                    try { answer = JSON.parse(xhr.responseText); } catch (e) { answer = {}; }
                }
                done(answer.result > 0, answer);
            };
            xhr.send(JSON.stringify(body));
        });
    }

    function value(id) {
        return document.getElementById(id).value.replace(/^\s+|\s+$/g, '');
    }

    function message(text, ok) {
        var el = document.getElementById('message');
        el.textContent = text;
        el.className = ok ? 'message ok' : 'message';
    }

    function isMobile(text) {
        return /^1\d{10}$/.test(text);
    }

    return { on: on, call: call, post: post, value: value, message: message, isMobile: isMobile,
             globalData: globalData };
})();
