/*
 * Courseware variant of the cart list: tapping the filter row opens TextbookSelectActivity with
 * the schoolbook and current courseware, and the returned courseware becomes the filter before a
 * reload. requestQuestionBoxes queries primary question boxes for the schoolbook and that
 * courseware, sending nothing until one is chosen. The filter label shows the courseware name or a
 * fixed prompt.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.ll100.bang_math.R
import com.ll100.leaf.client.QuestionBoxesRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Schoolbook
import io.reactivex.Observable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_cart_from_textbook)
class CartFromTextbookFragment : BaseCartAddFragment() {
  val filterLayout by bindView<RelativeLayout>(R.id.filter_layout)
  val filterTextView by bindView<TextView>(R.id.filter_text)

  override fun refreshData() {
    super.refreshData()
    filterTextView.text = if (courseware == null) "选择辅导书" else courseware!!.name
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (data == null) return
    // With as?, a missing or non-Courseware extra sets courseware to null, which clears the filter
    // instead of keeping the old one.
    courseware = data.getSerializableExtra("courseware") as? Courseware
    refreshData()
  }

  override fun requestQuestionBoxes(afterRowId: String?): Observable<Rows<QuestionInterpretation>> {
    // Without a courseware no request is made; the base class then ends the refresh and shows the
    // empty view.
    if (courseware == null) return Observable.empty()
    val request = QuestionBoxesRequest()
    request.setQuestionBoxesPath()
    request.setSchoolbookId(schoolbook.id)
    request.setPrimary(true)
    request.setLimit(pageSize)
    // Receives the base class's cursor: null for the first page, otherwise the last page's rowId.
    request.setBeforeRowId(afterRowId)
    request.setCourseware(courseware)

    return userBaseActivity.request(request)
  }

  override fun onLoadData() {
    super.onLoadData()

    filterLayout.setOnClickListener {
      // The current courseware goes along so the picker can start from the existing selection.
      startActivityForResult(
        userBaseActivity.intentFor<TextbookSelectActivity>(
          "schoolbook" to schoolbook,
          "courseware" to courseware
        ),
        0
      )
    }
  }

  companion object {
    fun newInstance(schoolbook: Schoolbook): CartFromTextbookFragment {
      val fragment = CartFromTextbookFragment()
      // The schoolbook is read back from arguments by the base class's onLoadData.
      fragment.arguments = bundleOf("schoolbook" to schoolbook)
      return fragment
    }
  }
}
