/*
 * Works out which textbook-browsing screen to open from intent extras, then closes itself. It
 * parses the schoolbook and subject ids from string extras. It then loads the textbook list, the
 * schoolbook and the session's default subjects in parallel and picks the textbook whose name
 * equals the "series" extra. Schoolbook, textbook and subject are forwarded to an activity chosen
 * by that textbook's lookupBy value. The lateinit fields are read only after the zip has set them.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.StudentTextbookListRequest
import com.ll100.leaf.client.SubjectSchoolbookRequest
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.activity_study_unit_text_container)
class TextbookContainerDialog: AuthenticatedActivity() {
  private lateinit var schoolbook: Schoolbook
  private lateinit var textbook: CoursewareCategory
  private lateinit var subject: Subject2

  var textbooks: List<CoursewareCategory> = arrayListOf()
  /**
   * Replaced in onSafeCreate before any request is built; the !! in the request builders depends
   * on that.
   */
  private var schoolbookId: Long? = 0
  private var subjectId: Long? = 0

  private fun navigateByLookup() {
    val data = mapOf("schoolbook" to schoolbook, "textbook" to textbook, "subject" to subject)
    // "unit_text" leads to TextbookByUnitTextActivity; any other value, null included, falls
    // through to TextbookByCoursewareActivity.
    if (textbook.lookupBy == "unit") {
      startActivity(intentFor<TextbookByUnitActivity>(*data.toList().toTypedArray()))
    } else if (textbook.lookupBy == "unit_text") {
      startActivity(intentFor<TextbookByUnitTextActivity>(*data.toList().toTypedArray()))
    } else if (textbook.lookupBy == "grouping") {
      startActivity(intentFor<TextbookByGroupingActivity>(*data.toList().toTypedArray()))
    } else {
      startActivity(intentFor<TextbookByCoursewareActivity>(*data.toList().toTypedArray()))
    }
    // Finishing removes this screen, so Back from the target screen skips it.
    finish()
  }

  private fun loadSchoolbook(): Observable<Schoolbook> {
    val r = SubjectSchoolbookRequest()
    r.setPath()
    r.setSubjectId(this.subjectId!!)
    r.setSchoolbookId(this.schoolbookId!!)
    return request(r)
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    showProgress("正在跳转")
    val name = intent.getStringExtra("series")
    // A missing or non-numeric extra makes this throw before any request starts.
    schoolbookId = intent.getStringExtra("schoolbookId").toLong()
    subjectId = intent.getStringExtra("subjectId").toLong()

    // The requests need the ids parsed above and run in parallel; the textbook is chosen only
    // after all succeed.
    Observable.zip(loadTextbooks(), loadSchoolbook(), session.subjects.getDefault()) { t, s, subjects ->
      this.textbooks = t
      this.schoolbook = s
      // If no default subject has this id, first throws inside the zip function, and RxJava routes
      // that to the error handler.
      this.subject = subjects.first { it.id == subjectId }
      "OK"
    }.observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          // the progress goes before the next dialog shows (a later dismiss would take that dialog instead)
          dismissCurrentDialog()
          // Exact name match; when several textbooks share the name, the first in list order wins.
          val found = textbooks.firstOrNull { it.name == name }

          if (found != null) {
            this.textbook = found
            navigateByLookup()
          } else {
            showAlertAndFinish("找不到对应教材")
          }
        }, { dismissCurrentDialog(); showError(it) })
  }

  fun loadTextbooks(): Observable<ArrayList<CoursewareCategory>> {
    val r = StudentTextbookListRequest()
    r.setEndpoint()
    r.putSchoolbookId(schoolbookId!!)
    return request(r)
  }

}
