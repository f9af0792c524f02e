// Stand-in for JsBridge (not served by any registry this build uses): the members this app calls.
package com.github.lzyzsd.jsbridge;

/** Receives the answer to a call, as a string. */
public interface CallBackFunction {
    void onCallBack(String data);
}
