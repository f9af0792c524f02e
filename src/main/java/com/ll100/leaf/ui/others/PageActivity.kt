/*
 * Shows an article's HTML in a web view, with the toolbar titled by the article. onSafeCreate
 * takes the Article passed as the "page" extra, or lets resolvePage request one. On the main
 * thread it then dismisses the current dialog and fills the title and web view. Any error goes to
 * showError.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.CommonPageRequest
import com.ll100.leaf.model.Article
import com.ll100.leaf.ui.common.widget.CommonWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import com.ll100.bang_math.R

class PageActivity : AuthenticatedActivity() {

    val webView: CommonWebView by bindView(R.id.web_view)

    override fun setupContentView() {
        super.setupContentView()
        setContentView(R.layout.activity_page)
    }

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        // A missing extras bundle or "page" key gives null, which makes resolvePage send the
        // network request.
        val serializablePage = intent.extras?.getSerializable("page") as Article?

        webView.settings.savePassword = false

        // Results are moved to the main thread because the toolbar and web view are touched there.
        resolvePage(serializablePage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { page ->
                    dismissCurrentDialog()
                    setToolbarTitle(page.title)
                    // The HTML comes from the string itself, and the empty base URL gives relative
                    // links no base to resolve against.
                    webView.loadDataWithBaseURL("", page.contentHtml, "text/html", "UTF-8", null)
                }, Consumer { e ->
                    showError(e)
                })
    }

    // Without a page passed in, the privacy page is fetched instead.
    private fun resolvePage(page: Article?): Observable<Article> {
        return if (page != null) {
            Observable.just(page)
        } else {
            request(CommonPageRequest().apply {
                usePath()
                setSlug("privacy")
            })
        }
    }
}
