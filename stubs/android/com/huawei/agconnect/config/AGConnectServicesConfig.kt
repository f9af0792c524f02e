// Stand-in for the Huawei AppGallery Connect config SDK (a vendor download, not served by any registry): the members this app calls.
package com.huawei.agconnect.config

import android.content.Context

/** The AppGallery Connect configuration; without the vendor SDK nothing reads it. */
class AGConnectServicesConfig private constructor() {

    /** Takes the configuration from [input] instead of the default file. */
    fun overlayWith(input: LazyInputStream) {
    }

    companion object {
        private val instance = AGConnectServicesConfig()

        fun fromContext(context: Context): AGConnectServicesConfig = instance
    }
}
