/*
 * Lays out a suite's paper entries, passed in as intent extras, in one vertical container: plain
 * entries become formatted text, and question entries become a rendered question followed by
 * option views or an input box. onSafeCreate unpacks the extras, indexes the passed questions in
 * an ItemIdQuery and hands everything to renderEntries, which builds the views after the container
 * has been measured. The suiteId field is shared state that turns a repeat render for the same key
 * into a no-op. Closing returns the practice-finished result code before finishing.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.ItemIdQuery
import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.utils.DimensionHelper
import kotterknife.bindView

@lib.common.layout.ContentLayout(R.layout.dialog_preview_view)
class QuestionSuiteDialog : BaseActivity() {
    val contentLayout by bindView<LinearLayout>(R.id.content_layout)
    val closeButton by bindView<FloatingDraggableActionButton>(R.id.close_button)

    /**
     * Key of the suite last rendered; it starts null, and onSafeCreate always passes a non-null
     * key, so the first render always goes ahead.
     */
    private var suiteId: Long? = null

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        val options = intent.extras
        // A missing suiteId extra becomes 0; the extras bundle itself must exist or the !! throws.
        val suiteId = options!!.getLong("suiteId", 0)
        // These casts are unchecked; if an extra is missing, casting the resulting null to a
        // non-null List throws.
        val questions = options.getSerializable("questions") as List<Question>
        val paperItems = options.getSerializable("entries") as List<PaperItem>
        val showExtra = options.getBoolean("showExtra")
        val showAdvanced = options.getBoolean("showAdvanced")

        // Every passed question is added so that question entries can later be resolved by their
        // questionId.
        val questionRepo = ItemIdQuery().also { repo -> questions.forEach { repo.add(it) } }

        renderEntries(suiteId, paperItems, showExtra, showAdvanced, questionRepo)

        closeButton.setOnClickListener {
            setResult(TestablePaperActivity.TestablePaperActivityLauncher.returnFinishPractice)
            finish()
        }
    }

    fun addFormattedContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        val contentLinearLayout = ContentLinearLayout(this)
        contentLinearLayout.addContent(formattedContent, props)
        contentLayout.addView(contentLinearLayout)
    }

    fun renderEntries(
        key: Long?,
        entries: List<PaperItem>,
        showExtra: Boolean,
        showAdvanced: Boolean,
        questionRepo: ItemIdQuery
    ) {
        // A key equal to the last rendered one means the views already match, so nothing is
        // rebuilt.
        if (suiteId == key) {
            return
        }

        suiteId = key

        // Clearing first keeps views from an earlier key out of the container.
        contentLayout.removeAllViews()

        // Layout waits for the container to be measured so widths are known
        contentLayout.post {
            entries.forEach { block ->
                val textStyle = TextStyle(
                    17f,
                    contentLayout.measuredWidth,
                    -1L,
                    ContextCompat.getColor(this, R.color.testable_text_color)
                )

                if (!block.isQuestion) {
                    addFormattedContent(block.formattedContent, textStyle)
                } else {
                    // This local view shadows the activity's contentLayout field inside this
                    // branch, which is why the adds below go through this.contentLayout.
                    val contentLayout = ContentLayout(this, null)
                    val questionNo = block.questionNo
                    // A null questionId, or an id that is not among the passed questions, throws
                    // here.
                    val question = questionRepo.index
                        .findLast(block.questionId!!)!!

                    val questionProps = QuestionProps(
                        textSize = 15f,
                        width = DimensionHelper.contentWidth(this),
                        question = question,
                        number = questionNo,
                        highlightId = block.id,
                        textColor = ContextCompat.getColor(this, R.color.testable_text_color),
                        readOnly = showExtra,
                        bordered = showAdvanced
                    )

                    contentLayout.renderContent(questionProps)
                    this.contentLayout.addView(contentLayout)

                    // Only select and boolean questions get one OptionView per option, each shown
                    // with its marks cleared and indented 20 pixels.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        question.options.forEach {
                            val optionView = OptionView(this)
                            optionView.bind(it, questionProps)
                            optionView.clearMarks()
                            optionView.setPadding(20, 0, 0, 0)
                            this.contentLayout.addView(optionView)
                        }
                    }

                    if (question.type == QuestionType.textarea) {
                        // Textarea questions get an input view whose text area is made focusable
                        // in touch mode so a tap can focus it.
                        val testableInputView = TestableInputView(this, questionProps)
                        testableInputView.bindQuestion()
                        val textArea = testableInputView.textArea
                        textArea.isFocusableInTouchMode = true
                        this.contentLayout.addView(testableInputView)
                    }
                }
            }

            // This pass runs inside the same posted block after every entry is added, so each
            // direct ContentLayout child is finished only once its content is in place.
            for (i in 0 until contentLayout.childCount) {
                val child = contentLayout.getChildAt(i)
                if (child is ContentLayout) {
                    child.finish()
                }
            }
        }
    }
}
