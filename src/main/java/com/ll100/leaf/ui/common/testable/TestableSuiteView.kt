/*
 * An expandable block for a question suite; the inflated layout supplies a clickable title, an
 * arrow and a collapsible content area. bindQuestionSuite renders the suite's content blocks
 * through an HtmlRenderer and appends the resulting views to the content area. It then wires the
 * title to toggle expansion and swap the arrow image to match.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.ContentBlock
import kotterknife.bindView
import net.cachapa.expandablelayout.ExpandableLayout

class TestableSuiteView(context: Context?, val props: QuestionProps): LinearLayout(context) {
    /**
     * bindView resolves these lazily from the inflated layout, so they can be read only after init
     * has inflated question_suite_view.
     */
    val titleLayout: LinearLayout by bindView(R.id.question_suite_title_layout)
    val contentLayout: LinearLayout by bindView(R.id.question_suite_content_layout)
    val expandableLayout: ExpandableLayout by bindView(R.id.expandable_layout)
    val arrowImage: ImageView by bindView(R.id.question_suite_arrow_image)
    val dividerView: View by bindView(R.id.divider_view)

    init {
        LayoutInflater.from(context).inflate(R.layout.question_suite_view, this)
    }

    fun bindQuestionSuite(questionSuite: ContentBlock) {
        // The renderer gets a copy of props, so changes it makes to its copy leave this view's
        // props alone.
        val n = props.copy()
        val renderer = HtmlRenderer(n, context)
        questionSuite.formattedContent.forEach {
            it.accept(renderer)
        }
        renderer.views.forEach {
            // Views are appended, so binding the same view twice shows the content twice.
            contentLayout.addView(it)
        }
        titleLayout.setOnClickListener {
            // The arrow is set after each toggle: down when collapsed, up when expanded.
            if (expandableLayout.isExpanded) {
                expandableLayout.collapse()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))

            } else {
                expandableLayout.expand()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
            }
        }
    }
}
