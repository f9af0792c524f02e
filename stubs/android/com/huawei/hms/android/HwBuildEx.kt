// Stand-in for the Huawei HMS push SDK (a vendor download, not served by any registry): the members this app calls.
package com.huawei.hms.android

object HwBuildEx {
    /** A Huawei system property; without the vendor SDK none can be read, so [def] is returned. */
    fun getSystemPropertiesInt(key: String, def: Int): Int = def
}
