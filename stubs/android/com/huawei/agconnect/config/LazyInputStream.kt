// Stand-in for the Huawei AppGallery Connect config SDK (a vendor download, not served by any registry): the members this app calls.
package com.huawei.agconnect.config

import android.content.Context
import java.io.InputStream

/** Supplies a configuration file when it is first needed. */
abstract class LazyInputStream(context: Context) {
    abstract fun get(context: Context): InputStream?
}
