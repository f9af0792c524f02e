// Stand-in for JsBridge (not served by any registry this build uses): the members this app calls.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page and app call each other's handlers by name, with string data and an
 * optional string answer.
 *
 * <p>The page side: once a page has loaded, {@code window.WebViewJavascriptBridge} is defined
 * (and a {@code WebViewJavascriptBridgeReady} event is sent to {@code document}) with
 * {@code registerHandler(name, function(data, respond))}, {@code callHandler(name, data,
 * function(answer))}, {@code init(defaultHandler)} and {@code send(data, function(answer))}.
 * Messages go to the app through a JavaScript interface and to the page through
 * evaluateJavascript; calls made by the app before the page is ready wait for it. Handlers and
 * answer callbacks run on the main thread.
 */
public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";
    private static final String NATIVE_INTERFACE = "__lzyzsdJsBridgeNative";

    private static final String BRIDGE_SCRIPT = "(function() {\n"
            + "  if (window.WebViewJavascriptBridge) { return; }\n"
            + "  var nativeSide = window." + NATIVE_INTERFACE + ";\n"
            + "  var handlers = {};\n"
            + "  var answers = {};\n"
            + "  var defaultHandler = null;\n"
            + "  var counter = 0;\n"
            + "  function asText(value) {\n"
            + "    return (value === undefined || value === null || typeof value === 'string') ? value : JSON.stringify(value);\n"
            + "  }\n"
            + "  function post(message) { nativeSide.send(JSON.stringify(message)); }\n"
            + "  function callHandler(name, data, answer) {\n"
            + "    if (typeof data === 'function') { answer = data; data = null; }\n"
            + "    var message = { handlerName: name, data: asText(data) };\n"
            + "    if (typeof answer === 'function') {\n"
            + "      var id = 'page_' + (++counter) + '_' + new Date().getTime();\n"
            + "      answers[id] = answer;\n"
            + "      message.callbackId = id;\n"
            + "    }\n"
            + "    post(message);\n"
            + "  }\n"
            + "  function receive(message) {\n"
            + "    if (typeof message === 'string') { message = JSON.parse(message); }\n"
            + "    if (message.responseId) {\n"
            + "      var answer = answers[message.responseId];\n"
            + "      delete answers[message.responseId];\n"
            + "      if (answer) { answer(message.responseData); }\n"
            + "      return;\n"
            + "    }\n"
            + "    var respond = function() {};\n"
            + "    if (message.callbackId) {\n"
            + "      var callbackId = message.callbackId;\n"
            + "      respond = function(data) { post({ responseId: callbackId, responseData: asText(data) }); };\n"
            + "    }\n"
            + "    var handler = (message.handlerName && handlers[message.handlerName]) || defaultHandler;\n"
            + "    if (handler) { handler(message.data, respond); }\n"
            + "  }\n"
            + "  window.WebViewJavascriptBridge = {\n"
            + "    init: function(handler) { defaultHandler = handler; },\n"
            + "    send: function(data, answer) { callHandler(null, data, answer); },\n"
            + "    registerHandler: function(name, handler) { handlers[name] = handler; },\n"
            + "    callHandler: callHandler,\n"
            + "    _handleMessageFromNative: receive\n"
            + "  };\n"
            + "  var ready = document.createEvent('Events');\n"
            + "  ready.initEvent('WebViewJavascriptBridgeReady');\n"
            + "  ready.bridge = window.WebViewJavascriptBridge;\n"
            + "  document.dispatchEvent(ready);\n"
            + "})();";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> answerCallbacks = new HashMap<>();
    /** Messages for the page, kept while no page with the bridge script is loaded; null once one is. */
    private List<String> waitingMessages = new ArrayList<>();
    private long counter;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeSide(), NATIVE_INTERFACE);
        setWebViewClient(generateBridgeWebViewClient());
    }

    /** The client this view loads pages with; subclasses may return a subclass of BridgeWebViewClient. */
    protected BridgeWebViewClient generateBridgeWebViewClient() {
        return new BridgeWebViewClient(this);
    }

    /** Lets the page call the handler by name. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** Calls the page's handler with the data; the page's answer goes to callBack, when given. */
    public void callHandler(final String handlerName, final String data, final CallBackFunction callBack) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThread.post(() -> callHandler(handlerName, data, callBack));
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data == null ? JSONObject.NULL : data);
            if (callBack != null) {
                String callbackId = "app_" + (++counter) + "_" + System.currentTimeMillis();
                answerCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sendToPage(message.toString());
    }

    // ---- page life, told by BridgeWebViewClient ----

    void onBridgePageStarted() {
        if (waitingMessages == null) {
            waitingMessages = new ArrayList<>();
        }
    }

    void onBridgePageFinished() {
        evaluateJavascript(BRIDGE_SCRIPT, null);
        List<String> messages = waitingMessages;
        waitingMessages = null;
        if (messages != null) {
            for (String message : messages) {
                sendToPage(message);
            }
        }
    }

    // ---- messages ----

    private void sendToPage(String json) {
        if (waitingMessages != null) {
            waitingMessages.add(json);
            return;
        }
        evaluateJavascript("window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(json) + ");", null);
    }

    private void receiveFromPage(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "Ignored a message that is not JSON: " + json);
            return;
        }
        String responseId = text(message, "responseId");
        if (responseId != null) {
            CallBackFunction answer = answerCallbacks.remove(responseId);
            if (answer != null) {
                answer.onCallBack(text(message, "responseData"));
            }
            return;
        }
        final String callbackId = text(message, "callbackId");
        CallBackFunction respond = callbackId == null
                ? data -> { }
                : data -> {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data == null ? JSONObject.NULL : data);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    sendToPage(response.toString());
                };
        String handlerName = text(message, "handlerName");
        BridgeHandler handler = handlerName == null ? null : handlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "No handler registered for " + handlerName);
            return;
        }
        handler.handler(text(message, "data"), respond);
    }

    private static String text(JSONObject message, String name) {
        Object value = message.opt(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** Called by the page script, on a thread of the WebView. */
    private final class NativeSide {
        @JavascriptInterface
        public void send(final String json) {
            mainThread.post(() -> receiveFromPage(json));
        }
    }
}
