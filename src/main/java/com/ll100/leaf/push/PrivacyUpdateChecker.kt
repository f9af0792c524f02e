/*
 * Decides whether to show the privacy dialog. With no accepted revision stored, it shows the
 * dialog at once without a network call; otherwise it fetches the privacy page and shows it only
 * when the fetched revision is newer.
 */
package com.ll100.leaf.push

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.BucketActivity
import com.ll100.leaf.client.CommonPageRequest
import com.ll100.leaf.model.Article
import com.ll100.leaf.ui.others.PrivacyDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class PrivacyUpdateChecker(val activity: BaseActivity) {

  private fun fetchPrivacyNotice(): Observable<Article> {
    val activity: BucketActivity = this.activity
    val req = CommonPageRequest().apply {
      usePath()
      setSlug("privacy")
    }
    return activity.request(req)
      .observeOn(AndroidSchedulers.mainThread())
  }

  fun showPrivacyUpdateIfNeeded() {
    val revision: Int? = activity.session.acceptPrivacyRevision.get() as Int?

    if (revision == null) {
      PrivacyDialog(activity, null).show()
      return
    }

    fetchPrivacyNotice()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ article ->
        if (article.revision > revision) {
          PrivacyDialog(activity, article).show()
        }
      }, { exception ->
        activity.showError(exception)
      })
  }
}
