// Stand-in for JsBridge (not served by any registry this build uses): the members this app calls.
package com.github.lzyzsd.jsbridge;

/** Handles a call the page makes by name; answers it through the function (when the page waits for one). */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
