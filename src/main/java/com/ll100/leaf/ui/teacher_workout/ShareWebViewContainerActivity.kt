/*
 * Shows the page from the intent's "url" extra in a JS bridge web view under a white status bar
 * and toolbar. A "分享" menu action opens a ShareDialog with the URL and the courseware name, class
 * name and publish time extras.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.dialog.ShareDialog
import com.ll100.leaf.ui.common.widget.JsBridgeView
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_share_web)
class ShareWebViewContainerActivity : AuthenticatedActivity() {
    lateinit var url: String
    lateinit var coursewareName: String
    lateinit var publishedAt: String
    lateinit var clazzName: String
    val webView: JsBridgeView by bindView(R.id.web_view)

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        toolbar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        url = intent.getStringExtra("url")
        coursewareName = intent.getStringExtra("coursewareName")
        clazzName = intent.getStringExtra("clazzName")
        publishedAt = intent.getStringExtra("publishedAt")
        // Subscribing starts the load, and the emitted values are not used.
        webView.loadUrlObservable(url).subscribe()
        setMenuAction("分享", object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A new dialog is built on each tap from the values read in onSafeCreate.
                val shareDialog = ShareDialog(this@ShareWebViewContainerActivity, url, coursewareName, clazzName, publishedAt)
                shareDialog.show()
            }
        })
    }
}
