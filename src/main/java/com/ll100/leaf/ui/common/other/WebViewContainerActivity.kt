/*
 * Signed-in screen that loads the "url" extra into a JS bridge web view under a fixed title.
 */
package com.ll100.leaf.ui.common.other

import android.os.Bundle
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import lib.common.layout.ContentLayout
import kotterknife.bindView

@ContentLayout(R.layout.activity_web_view_container)
class WebViewContainerActivity: AuthenticatedActivity() {
    val webView by bindView<JsBridgeView>(R.id.web_view_container)

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("内容详情")

        val url = intent.getStringExtra("url")
        // The result is subscribed without callbacks, so neither loaded values nor errors are
        // handled here.
        webView.loadUrlObservable(url)
            .subscribe()
    }
}
