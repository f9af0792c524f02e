/*
 * Opens a URL in the browser through Anko's browse. Links starting with "://" first get the app's
 * configured scheme prefix prepended.
 */
package com.ll100.leaf.utils

import android.content.Context

import com.ll100.bang_math.R

import org.jetbrains.anko.browse

class UrlLauncher {
    companion object {
        fun openUrl(context: Context, urlString: String) {
            val url = if (urlString.startsWith("://")) {
                context.getString(R.string.url_scheme_prefix) + urlString
            } else {
                urlString
            }

            context.browse(url)
        }
    }
}
