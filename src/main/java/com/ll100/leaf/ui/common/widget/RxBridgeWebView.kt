/*
 * Extends the jsbridge BridgeWebView with RxJava so that page loads and JavaScript handler calls
 * come back as Observables. Before each load, every load method registers a VideoEndBridge under
 * _VideoEnabledWebView, once per view. Page script can then call it to hide the custom view of a
 * registered CustomViewChromeClient on the main thread. loadPageAsync creates a ReplaySubject that
 * the generated BridgeWebViewClient completes when the page finishes or fails on a load error.
 * Strings sent to JavaScript are UTF-8 encoded and then Base64 encoded.
 */
package com.ll100.leaf.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * 内含一些针对 WebView 的问题处理
 * 1. 关闭 savePassword
 * 2. 添加 javascript 的控制能力
 */
class RxBridgeWebView(context: Context, attrs: AttributeSet) :
	com.github.lzyzsd.jsbridge.BridgeWebView(wrapWithConfiguration(context), attrs) {
	init {
		settings.apply {
			@Suppress("DEPRECATION")
			savePassword = false
		}
	}

	companion object {
		/**
		 * On API 21 and up, the view gets a context built from an empty Configuration. Below that,
		 * the given context is passed through unchanged.
		 */
		fun wrapWithConfiguration(context: Context): Context {
			if (Build.VERSION.SDK_INT >= 21) {
				return context.createConfigurationContext(Configuration())
			} else {
				return context
			}
		}
	}

	private var customViewClient: CustomViewChromeClient? = null
	/**
	 * Keeps addVideoInterfaceOnce from adding the interface more than once, however many loads
	 * run.
	 */
	private var javascriptInterfaceAdded = false

	private fun addVideoInterfaceOnce() {
		if (!javascriptInterfaceAdded) {
			addJavascriptInterface(VideoEndBridge(), "_VideoEnabledWebView")
			javascriptInterfaceAdded = true
		}
	}

	/**
	 * Stays null until loadPageAsync runs. Nothing here clears it, so later loadPageAsync calls
	 * get this same subject back.
	 */
	private var pageFinishedSubject: io.reactivex.subjects.ReplaySubject<String>? = null

	override fun loadData(data: String, mimeType: String, encoding: String) {
		addVideoInterfaceOnce()
		super.loadData(data, mimeType, encoding)
	}

	override fun loadDataWithBaseURL(baseUrl: String, data: String, mimeType: String, encoding: String, historyUrl: String) {
		addVideoInterfaceOnce()
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
	}

	override fun loadUrl(url: String) {
		addVideoInterfaceOnce()
		super.loadUrl(url)
	}

	override fun generateBridgeWebViewClient(): com.github.lzyzsd.jsbridge.BridgeWebViewClient {
		return object : com.github.lzyzsd.jsbridge.BridgeWebViewClient(this) {

			override fun onPageFinished(webView: WebView, url: String?) {
				// Skips the subject if no page load was started through loadPageAsync, because the
				// subject is only created there.
				pageFinishedSubject?.onNext(url ?: "")
				// Completing right after onNext ends the subject, so a later page finish adds
				// nothing to it.
				pageFinishedSubject?.onComplete()
				super.onPageFinished(webView, url)
			}

			override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
				if (failingUrl!!.startsWith("wvjbscheme://")) {
					return
				}

				pageFinishedSubject?.onError(RuntimeException("无法载入数据, 请重试!" + "errorCode = " + errorCode + "description = " + description + "failingUrl = " + failingUrl))
				super.onReceivedError(webView, errorCode, description, failingUrl)
			}
		}
	}


	/**
	 * Without a URL, the bundled asset index.html is loaded. If a subject already exists, it is
	 * returned and no load starts, even for a different URL. Because it replays, a late subscriber
	 * still gets the finished URL.
	 */
	@JvmOverloads
	fun loadPageAsync(url: String? = null): io.reactivex.Observable<String> {
		var lastUrl: String

		if (url != null) {
			lastUrl = url
		} else {
			lastUrl = "file:///android_asset/html/index.html"
		}

		if (pageFinishedSubject != null) {
			return pageFinishedSubject!!
		}

		// Created before loadUrl so the page callbacks find it when they arrive.
		pageFinishedSubject = io.reactivex.subjects.ReplaySubject.create()

		loadUrl(lastUrl)
		setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
		return pageFinishedSubject!!
	}

	/**
	 * The action receives the raw data and a reply function that passes its string to the
	 * JavaScript callback.
	 */
	fun registerHandler(name: String, action: (String, (String) -> Unit) -> Unit) {
		super.registerHandler(name) { data, callback
			-> action(data) {
			callback.onCallBack(it)
		}
		}
	}

	/**
	 * For example, "ok" becomes bytes 6F 6B and then "b2s=". NO_WRAP keeps line breaks out, and no
	 * reply callback is given.
	 */
	fun callHandler(name: String, data: String) {
		val encodedMsg = data.toByteArray(Charset.forName("UTF-8"))
		val encodedMsg64 = Base64.encodeToString(encodedMsg, Base64.NO_WRAP)
		callHandler(name, encodedMsg64, null)
	}

	/**
	 * Emits the JavaScript reply once and then completes, or fails with a timeout after 5 seconds.
	 * The call runs on each subscription.
	 */
	fun callHandlerForResult(name: String, data: String): io.reactivex.Observable<String> {
		return io.reactivex.Observable.create<String> { subscriber ->
			val encodedMsg = data.toByteArray(Charset.forName("UTF-8"))
			val encodedMsg64 = Base64.encodeToString(encodedMsg, Base64.NO_WRAP)
			callHandler(name, encodedMsg64) {
				subscriber.onNext(it)
				subscriber.onComplete()
			}
		}.timeout(5, TimeUnit.SECONDS)
	}

	/**
	 * Any chrome client also re-enables JavaScript and re-disables password saving. Only a
	 * CustomViewChromeClient replaces the stored client.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	override fun setWebChromeClient(client: WebChromeClient) {
		settings.apply {
			setJavaScriptEnabled(true)
			@Suppress("DEPRECATION")
			savePassword = false
		}

		if (client is CustomViewChromeClient) {
			this.customViewClient = client
		}

		super.setWebChromeClient(client)
	}

	override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
		addVideoInterfaceOnce()
		super.loadUrl(url, additionalHttpHeaders)
	}

	/**
	 * Notifies the class that the custom view has been hidden
	 */
	inner class VideoEndBridge {
		@JavascriptInterface
		fun notifyVideoEnd() // Called from JavaScript through _VideoEnabledWebView
		{
			// This code is not executed in the UI thread, so we must force that to happen
			Log.d("___", "GOT IT");
			// Nothing happens if no CustomViewChromeClient was passed to setWebChromeClient.
			Handler(Looper.getMainLooper()).post(object : Runnable {
				override fun run() {
					if (customViewClient != null) {
						customViewClient!!.onHideCustomView()
					}
				}
			})
		}
	}
}
