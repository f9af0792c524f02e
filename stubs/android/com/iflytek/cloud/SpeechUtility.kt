// Stand-in for the iFlytek speech SDK (a vendor download, not served by any registry): the members this app calls.
package com.iflytek.cloud

import android.content.Context

/** Holds the app's speech configuration; without the vendor SDK nothing is set up remotely. */
class SpeechUtility private constructor(internal val params: String) {

    companion object {
        @Volatile
        private var utility: SpeechUtility? = null

        fun createUtility(context: Context, params: String): SpeechUtility =
            SpeechUtility(params).also { utility = it }
    }
}
