/*
 * Previews a courseware's test paper. The activity reads a serialized Courseware from the intent
 * extras and fetches the paper info with its token. On success it builds question and suite
 * indexes and renders every paper entry into contentLayout. Questions get option or input views,
 * and other blocks get formatted content. The presenter runs in preview mode without answers or
 * explanations, and its audio is stopped and its engine destroyed when the activity is destroyed.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.FetchTeacherTestPaperInfo
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.BlockType
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.ui.common.testable.FormattedContentView
import com.ll100.leaf.ui.common.testable.InterpretationBuilder
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.TestableInputView
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.utils.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

class TeacherTestPaperPublishPreviewDialog : BaseActivity() {

  val cancelButton: FloatingDraggableActionButton by bindView(R.id.close_button)
  val contentLayout: LinearLayout by bindView(R.id.content_layout)
  val titleTextView: TextView by bindView(R.id.dialog_preview_view_title)
  /**
   * Set up in onCreate. onDestroy uses its audio controller, so it must exist by then.
   */
  lateinit var presenter: InterpretationBuilder
  /**
   * questionRepo and suiteRepo are assigned only when the fetch succeeds, just before showEntries
   * reads them.
   */
  lateinit var questionRepo: ItemIdQuery
  lateinit var suiteRepo: SuiteRepo

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_preview_view)
    titleTextView.visibility = View.GONE
    presenter = InterpretationBuilder(this)
    presenter.setPreview(true)
    presenter.setShowAnswers(false)
    presenter.setShowExplanations(false)

    cancelButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        finish()
      }
    })

    // Throws if the intent has no extras or if the "courseware" extra is not a Courseware.
    val courseware = intent.extras!!.getSerializable("courseware") as Courseware
    loadCourseware(courseware)
  }

  override fun onDestroy() {
    // Audio is stopped before its engine is destroyed, and only then is the base class torn down.
    presenter.audioController().stop()
    presenter.audioController().engine().destroy()
    super.onDestroy()
  }

  fun loadCourseware(courseware: Courseware) {
    val request = FetchTeacherTestPaperInfo()
    // The path is resolved before the courseware token is set on the request.
    request.resolvePath()
    request.setToken(courseware.token)

    // Results are handled on the main thread because they build views. Failures go to showError
    // and leave the repos unset.
    this.request(request)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        questionRepo = it.buildQuestionRepo()
        suiteRepo = it.buildSuiteRepo()
        showEntries(it.testPaperEntries)
      }, {
        showError(it)
      })
  }

  fun showEntries(entries: List<PaperItem>) {
    // Old views are removed at once. New ones are built inside post, so
    // contentLayout.measuredWidth is read on a later main-thread turn, after layout has had a
    // chance to measure it.
    contentLayout.removeAllViews()
    contentLayout.post(object: Runnable {
      override fun run() {
        for (entry in entries) {
          val contentWidth = contentLayout.measuredWidth
          val questionContentColor = ContextCompat.getColor(this@TeacherTestPaperPublishPreviewDialog, R.color.testable_text_color)
          // -1L is passed as is to TextStyle; text size 17 differs from the question
          // text size of 15.
          val formattedContentProps = TextStyle(17f, contentWidth, -1L, questionContentColor)

          // Questions are sized to the screen width, not contentWidth. Other entries use
          // formattedContentProps.
          if (entry.isQuestion) {
            val questionView = ContentLayout(this@TeacherTestPaperPublishPreviewDialog, null)
            // An entry without a questionId looks up -1. The !! throws NullPointerException when
            // the id is not in the index.
            val questionProps = QuestionProps(
              15f,
              ScreenUtils.screenWidth(this@TeacherTestPaperPublishPreviewDialog),
              questionRepo.index.findLast(entry.questionId ?: -1)!!,
              entry.questionNo,
              entry.id,
              ContextCompat.getColor(this@TeacherTestPaperPublishPreviewDialog, R.color.testable_text_color),
              true,
              true
            )
            questionView.renderContent(questionProps)
            contentLayout.addView(questionView)

            // Uses the same lookup as the props, so it finds the same question.
            val question = questionRepo.index.findLast(entry.questionId ?: -1)!!

            // Only select and boolean questions list their options, each without marks and with 20
            // pixels of left padding.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
              for(option in question.options) {
                val optionView = OptionView(this@TeacherTestPaperPublishPreviewDialog)
                optionView.bind(option, questionProps)
                optionView.clearMarks()
                optionView.setPadding(20, 0, 0, 0)
                contentLayout.addView(optionView)
              }
            }

            if (question.type == QuestionType.textarea) {
              val textAreaView = TestableInputView(this@TeacherTestPaperPublishPreviewDialog, questionProps)
              textAreaView.bindQuestion()
              // The text area becomes focusable on touch.
              textAreaView.textArea.isFocusableInTouchMode = true
              contentLayout.addView(textAreaView)
            }
          } else {
            // Suite blocks show the suite's content, looked up by suiteId, and a null or unknown
            // suiteId throws NullPointerException. Other blocks show their own formattedContent.
            if (entry.type == BlockType.suite) {
              showContent(suiteRepo.index.findLast(entry.suiteId!!)!!.formattedContent, formattedContentProps)
            } else {
              showContent(entry.formattedContent, formattedContentProps)
            }
          }
        }

        // finish() is called on each ContentLayout child only after every entry has been added, in
        // layout order.
        for (i in 0 until contentLayout.childCount) {
          val view = contentLayout.getChildAt(i)
          if (view is ContentLayout) {
            view.finish()
          }
        }
      } })
  }

  /**
   * Appends the view at the end, so content appears in call order.
   */
  fun showContent(formattedContents: List<PlainRecord>, props: TextStyle) {
    val formattedContentView = FormattedContentView(this@TeacherTestPaperPublishPreviewDialog)
    formattedContentView.renderContent(formattedContents, props)
    contentLayout.addView(formattedContentView)
  }
}
