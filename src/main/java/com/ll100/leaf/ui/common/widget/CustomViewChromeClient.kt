package com.ll100.leaf.ui.common.widget

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Chrome client that shows a page's custom view (an HTML5 video going full screen) inside
 * customViewContainer, hiding contentView meanwhile, and puts everything back when the page or
 * the app asks to hide it.
 */
open class CustomViewChromeClient(
    private val contentView: View,
    private val customViewContainer: ViewGroup
) : WebChromeClient() {
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    val isShowingCustomView: Boolean
        get() = customView != null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second request while one is shown is refused, as the platform expects.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        contentView.visibility = View.INVISIBLE
        customViewContainer.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        customViewContainer.visibility = View.VISIBLE
        onCustomViewChanged(true)
    }

    override fun onHideCustomView() {
        val view = customView ?: return
        customViewContainer.removeView(view)
        customViewContainer.visibility = View.GONE
        contentView.visibility = View.VISIBLE
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        onCustomViewChanged(false)
    }

    /**
     * Called after the custom view has been shown or hidden.
     */
    protected open fun onCustomViewChanged(showing: Boolean) {
        contentView.requestLayout()
    }
}
