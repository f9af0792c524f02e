/*
 * Tells whether the device runs below Android 5.0 (API 21), and shows a compatibility alert naming
 * the current release.
 */
package com.ll100.leaf.ui.common.other

import android.os.Build.VERSION.RELEASE
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import com.ll100.leaf.base.BaseActivity

object SystemVersionChecker {
    fun isBelowLollipop(): Boolean {
        if (SDK_INT < LOLLIPOP) {
            return true
        }
        return false
    }

    fun showLowVersionWarning(activity: BaseActivity) {
        activity.showAlertDialog("您当前系统版本为 Android $RELEASE, 系统版本过低, 有可能导致程序闪退或者其他问题, 请更换手机或升级系统版本到 Android 5.0 或以上。", "兼容提示")
    }
}
