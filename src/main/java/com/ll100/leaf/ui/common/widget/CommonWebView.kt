/*
 * Hands WebView a context made by createConfigurationContext with an empty Configuration on API 21
 * and later, and the caller's own context unchanged on older versions.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class CommonWebView(context: Context, attrs: AttributeSet) :
        WebView(wrapConfigContext(context), attrs) {

    companion object {
        fun wrapConfigContext(context: Context): Context {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context.createConfigurationContext(Configuration())
            }
            return context;
        }
    }
}
