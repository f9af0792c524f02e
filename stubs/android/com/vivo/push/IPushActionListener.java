// Stand-in for the Vivo push SDK (a vendor download, not served by any registry): the members this app calls.
package com.vivo.push;

/** Told how a push action ended: state 0 is success, anything else a failure. */
public interface IPushActionListener {
    void onStateChanged(int state);
}
