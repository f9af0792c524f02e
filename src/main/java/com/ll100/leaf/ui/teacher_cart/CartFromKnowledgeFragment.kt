/*
 * Knowledge-point variant of the cart list: tapping the filter row opens KnowledgeSelectActivity
 * with the schoolbook and current selection, and the returned knowledges replace the filter and
 * trigger a reload. requestQuestionBoxes queries primary question boxes for the schoolbook and
 * chosen knowledge points, sending nothing while none are chosen. The filter label follows the
 * selection on every reload.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.ll100.bang_math.R
import com.ll100.leaf.client.QuestionBoxesRequest
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Schoolbook
import io.reactivex.Observable
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_cart_from_knowledge)
class CartFromKnowledgeFragment: BaseCartAddFragment() {
  val filterLayout by bindView<RelativeLayout>(R.id.filter_layout)
  val filterTextView by bindView<TextView>(R.id.filter_text)

  override fun refreshData() {
    super.refreshData()
    // Two points named A and B show as "A, B"; with none chosen the label shows a fixed prompt.
    val filterText = knowledges.map { it.name }.joinToString(", ")
    filterTextView.text = if (filterText.isEmpty()) "选择知识点" else filterText
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // requestCode and resultCode are not checked; a missing Intent returns without reloading,
    // while a missing extra keeps the previous selection and still reloads.
    if (data == null) return
    data.getSerializableExtra("knowledges")?.let {
      @Suppress("UNCHECKED_CAST")
      knowledges = it as List<KnowledgePoint>
    }
    refreshData()
  }

  override fun requestQuestionBoxes(afterRowId: String?): Observable<Rows<QuestionInterpretation>> {
    // An empty Observable completes at once, so the base class just stops the spinner and shows
    // the empty view.
    if (knowledges.isEmpty()) return Observable.empty()
    val request = QuestionBoxesRequest()
    request.setQuestionBoxesPath()
    request.setSchoolbookId(schoolbook.id)
    request.setPrimary(true)
    request.setLimit(pageSize)
    // The base class passes the last page's rowId here as the paging cursor.
    request.setBeforeRowId(afterRowId)
    request.setKnowledgeIds(knowledges)

    return userBaseActivity.request(request)
  }

  override fun onLoadData() {
    super.onLoadData()

    filterLayout.setOnClickListener {
      startActivityForResult(
        userBaseActivity.intentFor<KnowledgeSelectActivity>(
          "schoolbook" to schoolbook,
          "knowledges" to knowledges
        ),
        0
      )
    }
  }

  companion object {
    fun newInstance(schoolbook: Schoolbook): CartFromKnowledgeFragment {
      return CartFromKnowledgeFragment().apply {
        // The base class reads this schoolbook back in onLoadData.
        arguments = bundleOf(
          "schoolbook" to schoolbook
        )
      }
    }
  }
}
