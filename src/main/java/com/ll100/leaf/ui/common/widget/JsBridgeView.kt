/*
 * Hosts an RxBridgeWebView, inflated from js_bridge_view at construction, and carries messages
 * between Kotlin and the page's JavaScript. Outgoing data maps are serialized to JSON through
 * GsonHelper, then either sent without waiting (sendEvent) or awaited as an Observable reply
 * (callJsFunction). Incoming calls go to handlers added by registerHandler, which run the Kotlin
 * action and then answer the page. Page loads are exposed as Observables, one with a 10-second
 * limit. The view can also block scroll moves in the page and switch the activity window in and
 * out of full screen for video.
 */
package com.ll100.leaf.ui.common.widget

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.ll100.bang_math.R
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import kotterknife.bindView
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class JsBridgeView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Looked up by id on first access, so it only works once init has inflated the layout into
     * this view.
     */
    val webView: RxBridgeWebView by bindView(R.id.js_bridge_view_webview)

    lateinit var prepare: () -> Unit

    /**
     * Serializes the map to JSON and asks the page's handler of that name for a reply, which
     * arrives as the string emitted by the returned Observable.
     */
    fun callJsFunction(name: String, data: Map<String, Any?>): Observable<String> {
        val json = GsonHelper.toJsonWithType(data, Map::class.java)
        return webView.callHandlerForResult(name, json)
    }

    private fun inflateLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.js_bridge_view, this)
    }

    // Consumes move events so the page inside cannot be scrolled.
    fun blockTouchMove() {
        webView.setOnTouchListener(MoveTouchListener.instance)
    }

    fun unblockTouchMove() {
        webView.setOnTouchListener(null)
    }

    /**
     * The context must be an Activity or the cast throws; its window receives the full-screen
     * changes that the chrome client reports.
     */
    fun setupVideoFullscreen(context: Context, frameLayout: FrameLayout) {
        val client = VideoFullscreenChromeClient(this, frameLayout, webView)
        val window = (context as Activity).window
        client.setFullscreenListener(WindowFullscreenCallback(window))
        webView.setWebChromeClient(client)
    }

    /**
     * A TimeoutException from the 10-second limit becomes an error with a fixed user-facing
     * message; any other error passes through unchanged.
     */
    fun loadWithTimeout(): Observable<String> {
        return webView.loadPageAsync().timeout(10, TimeUnit.SECONDS).onErrorResumeNext(TimeoutErrorMapper.instance)
    }

    fun loadUrlObservable(url: String): Observable<String> {
        return webView.loadPageAsync(url)
    }

    /**
     * Each page call to this handler runs the action with the raw data string, then replies with
     * an empty JSON object.
     */
    fun registerHandler(name: String, action: (String) -> Unit) {
        webView.registerHandler(name, BridgeHandler(action)::handle)
    }

    fun loadIndexPage() {
        webView.loadUrl("file:///android_asset/html/index.html")
    }

    /**
     * Counterpart of callJsFunction that sends the same JSON but awaits no reply.
     */
    fun sendEvent(name: String, data: Map<String, Any?>) {
        val json = GsonHelper.toJsonWithType(data, Map::class.java)
        webView.callHandler(name, json)
    }

    private class BridgeHandler(private val handler: (String) -> Unit) {

        fun handle(data: String, callback: (String) -> Unit) {
            handler.invoke(data)
            // Replies only after the action returns; if the action throws, the page gets no reply.
            callback.invoke("{}")
        }
    }

    /**
     * Forwards to the inner webView, so the layout's own background is left as it was.
     */
    override fun setBackgroundColor(backgroundColor: Int) {
        webView.setBackgroundColor(backgroundColor)
    }

    private class MoveTouchListener : OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Consumes only ACTION_MOVE; down and up events still reach the webView, so taps keep
            // working. The listener holds no state, so one shared instance serves all views.
            return event.action == MotionEvent.ACTION_MOVE
        }

        companion object {
            val instance: OnTouchListener = MoveTouchListener()
        }

    }

    private class TimeoutErrorMapper : Function<Throwable, ObservableSource<out String>> {
        override fun apply(throwable: Throwable): ObservableSource<out String> {
            if (throwable is TimeoutException) {
                return Observable.error(Throwable("页面加载失败, 请稍后重试"))
            }
            return Observable.error(throwable)
        }

        companion object {
            val instance = TimeoutErrorMapper()
        }
    }

    // Hides the status bar and keeps the screen on while a video plays full screen.
    private class WindowFullscreenCallback(private val window: Window) : VideoFullscreenChromeClient.FullscreenListener {
        /**
         * Entering ORs the flags in and leaving ANDs their inverses, so other window flags keep
         * their values; reassigning attributes applies the change.
         */
        override fun onFullscreenChanged(fullscreen: Boolean) {
            val sdkVersion = Build.VERSION.SDK_INT
            if (fullscreen) {
                val attrs = window.attributes
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                window.attributes = attrs
                if (sdkVersion >= 14) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                }
            } else {
                val attrs = window.attributes
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                window.attributes = attrs
                if (sdkVersion >= 14) {
                    // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every system UI flag, not
                    // only LOW_PROFILE.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
        }
    }

    init {
        inflateLayout(context)
    }
}
