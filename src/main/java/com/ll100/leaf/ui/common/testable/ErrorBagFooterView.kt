/*
 * Footer shown under a question that lists its correct answer and, when there is one, a formatted
 * explanation. bind stores the style and question state and narrows the style width. collectViews
 * then builds the answer footer and the explanation section, and showViews replaces the contents
 * of contentLayout with whatever was built.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.widget.AudioResultView
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView
import android.view.View

class ErrorBagFooterView : LinearLayout {

    val contentLayout by bindView<LinearLayout>(R.id.question_content_layout)
    val container by bindView<LinearLayout>(R.id.question_content_container)
    var audioView: AudioResultView? = null

    /**
     * props and source are assigned only in bind; the build methods read them, so calling those
     * first throws for an uninitialized lateinit property.
     */
    lateinit var props: TextStyle
    lateinit var paperContext: TestableSession
    lateinit var source: QuestionState

    constructor(context: Context): super(context) {
        LayoutInflater.from(context).inflate(R.layout.footer_errorbag_layout, this)
    }

    fun buildAnswerView(): QuestionFooterView? {
        // No answer object means no answer footer at all, while an answer with no correct inputs
        // still gets a footer showing 略.
        val answer = source.answer ?: return null
        if (answer.correctInputs.isEmpty()) {
            val footerView = QuestionFooterView(context)
            footerView.showCorrectAnswer("略")
            return footerView
        }

        // Each input's display answers are joined with 或 and inputs with commas, so [[3, 三], [5]]
        // shows as "3 或 三, 5"; an input with null display answers contributes an empty string.
        val inputArray = answer.correctInputs.map { (it.displayAnswers ?: mutableListOf()).joinToString(" 或 ") }
        val correctAnswers = inputArray.joinToString(", ")
        val footerView = QuestionFooterView(context)
        footerView.showCorrectAnswer(correctAnswers)
        return footerView
    }

    fun buildExplanationView(): ContentSectionView? {
        val formattedData = source.answer?.formattedExplan ?: mutableListOf()
        // A null or empty explanation list yields no section rather than an empty titled block.
        if (formattedData.isEmpty())
            return null

        val contentLayout = FormattedContentView(context)
        contentLayout.renderContent(formattedData, props)
        val sectionView = ContentSectionView(context)
        contentLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        sectionView.setSection("答案详解", contentLayout)
        return sectionView
    }

    fun bind(originProps: TextStyle, source: QuestionState): View {
        this.props = originProps
        this.source = source
        // The width is written onto the TextStyle passed in, so the caller's object sees it too;
        // it must be set before collectViews because the explanation is rendered with props.
        this.props.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 95.0f)
        showViews(arrayListOf(collectViews()))
        return this
    }

    fun collectViews(): MutableList<LinearLayout>? {
        val subviews = mutableListOf<LinearLayout>()
        // 答案视图
        buildAnswerView()?.let { subviews.add(it) }
        // 解析视图
        buildExplanationView()?.let { subviews.add(it) }
        // 如果数组为空则返回null
        return if (subviews.isEmpty()) null else subviews
    }

    fun showViews(viewList: ArrayList<MutableList<LinearLayout>?>) {
        val subviews = mutableListOf<LinearLayout>()
        // Null groups from collectViews are dropped, and the old children are removed first, so
        // binding again replaces the footers instead of stacking them.
        viewList.filterNotNull().forEach { subviews.addAll(it) }
        contentLayout.removeAllViews()
        subviews.forEach { contentLayout.addView(it) }
    }
}
