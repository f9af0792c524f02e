package com.ll100.leaf.ui.common.widget

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Plays a page's video full screen in videoContainer and tells the listener when full screen
 * starts and ends, so the window can hide the status bar meanwhile.
 */
class VideoFullscreenChromeClient(
    contentView: View,
    videoContainer: ViewGroup,
    private val webView: WebView
) : CustomViewChromeClient(contentView, videoContainer) {

    interface FullscreenListener {
        fun onFullscreenChanged(fullscreen: Boolean)
    }

    private var fullscreenListener: FullscreenListener? = null

    fun setFullscreenListener(listener: FullscreenListener) {
        fullscreenListener = listener
    }

    override fun onCustomViewChanged(showing: Boolean) {
        super.onCustomViewChanged(showing)
        // The page keeps its scroll position only when the web view is laid out again afterwards.
        if (!showing) {
            webView.requestLayout()
        }
        fullscreenListener?.onFullscreenChanged(showing)
    }
}
