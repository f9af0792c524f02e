package com.ll100.leaf.push

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.BucketActivity
import com.ll100.leaf.client.CommonPageRequest
import com.ll100.leaf.model.Article
import com.ll100.leaf.ui.others.PrivacyDialog
import e.a.g_2

class PrivacyUpdateChecker(val activity: BaseActivity) {

  private fun fetchPrivacyNotice(): g_2<Article> {
    // request is called through the BucketActivity type.
    val activity: BucketActivity = this.activity
    val req = CommonPageRequest().apply {
      usePath()
      setSlug("privacy")
    }
    return activity.request(req)
      .T(e.a.p.c.a.a())
  }

  fun showPrivacyUpdateIfNeeded() {
    // A null stored revision means no privacy notice has been accepted, so the dialog opens
    // without fetching.
    val revision: Int? = activity.session.privacyRevision().get() as Int?

    if (revision == null) {
      PrivacyDialog(activity, null).show()
      return
    }

    fetchPrivacyNotice()
      .T(e.a.p.c.a.a())
      .i0({ article ->
        if (article.revision > revision) {
          PrivacyDialog(activity, article).show()
        }
      }, { exception ->
        activity.showError(exception)
      })
  }
}
