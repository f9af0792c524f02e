/*
 * Returns one tag holding the platform SDK level, such as ANDROID30.
 */
package com.ll100.leaf.utils

import android.os.Build

object DeviceVersionTags {
    fun getVersionTags(): List<String> {
        return listOf("ANDROID${Build.VERSION.SDK_INT}")
    }
}
