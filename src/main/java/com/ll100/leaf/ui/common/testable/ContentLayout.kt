/*
 * Lays out a question's rendered content as a vertical stack of views and forwards state changes
 * to the text views among them. renderContent or renderSolution turns a node list into layouts
 * through a NodeRenderer visitor and appends them. dispatchEvent, reset and finish walk the
 * children and pass the call to each TestableTextView.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import org.jetbrains.anko.dip

class ContentLayout(val env: Context, val bridge: AnswerListener?): LinearLayout(env) {
    lateinit var props: QuestionProps

    init {
        orientation = VERTICAL

        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.setMargins(context.dip(10), 0, context.dip(10), 0)
        layoutParams = params
    }

    /**
     * Only direct children are checked, so a TestableTextView nested inside an added layout is not
     * reached.
     */
    fun dispatchEvent(event: AttachmentEvent) {
        (0 until childCount).forEach { i ->
            val child = getChildAt(i)
            if (child is TestableTextView) {
                child.dispatchEvent(event)
            }
        }
    }

    fun renderContent(props: QuestionProps) {
        // Each render builds its own Dimensions and renderer, and appends its views without
        // removing views added earlier.
        val dimensions = Dimensions()
        val content = props.question.formattedContent
        val renderer = NodeRenderer(props, env, dimensions, bridge)

        for (node in content) {
            node.accept(renderer)
        }

        for (layout in renderer.layouts) {
            addView(layout)
        }
    }

    fun reset() {
        (0 until childCount).forEach { i ->
            val child = getChildAt(i)
            if (child is TestableTextView) {
                child.layoutInputs()
            }
        }
    }

    fun finish() {
        (0 until childCount).forEach { i ->
            val child = getChildAt(i)
            if (child is TestableTextView) {
                child.layoutInputsWithAnswers()
            }
        }
    }

    fun renderSolution(props: QuestionProps) {
        val dimensions = Dimensions()
        // Needs formattedSolution to be non-null, because the !! throws otherwise.
        val content = props.question.formattedSolution!!
        val renderer = NodeRenderer(props, env, dimensions, bridge)

        for (node in content) {
            node.accept(renderer)
        }

        for (layout in renderer.layouts) {
            addView(layout)
        }
    }

}
