/*
 * Walks question nodes as a visitor and collects one RelativeLayout per visited node in layouts. A
 * section becomes a TestableTextView filled by a FormattedTextRenderer. An image node becomes an
 * expandable SummaryDetailsView, and a blank node becomes a thin divider. The renderer also
 * injects prefix nodes (the number, a manual-check label and an accessibility icon) before each
 * section's own children. Flags kept across visits make sure the number text and the icon appear
 * only in the first section rendered.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.AudioNode
import com.ll100.leaf.model.BlankNode
import com.ll100.leaf.model.ImageNode
import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.Item
import com.ll100.leaf.model.NodeVisitor
import org.jetbrains.anko.dip

class NodeRenderer : NodeVisitor {
    private val props: QuestionProps
    private val context: Context
    private val layoutContext: Dimensions
    /**
     * These two flags persist for the renderer's lifetime, so only the first section gets the
     * number text and the icon.
     */
    private var contentAdded = false
    private var accessibilityAdded = false
    private val listener: AnswerListener?
    val layouts: MutableList<RelativeLayout> = mutableListOf()
    /**
     * Holds prefix nodes waiting to be placed at the start of the current section. It is emptied
     * after each use.
     */
    private var pendingChildren: MutableList<InlineElement> = mutableListOf()

    constructor(props: QuestionProps, env: Context, context: Dimensions, listener: AnswerListener?) {
        this.props = props
        this.context = env
        this.layoutContext = context
        this.listener = listener
    }

    override fun visitSectionNode(node: Item) {
        val spannableContext = TestableTextView(context, props, layoutContext, listener)
        val visitor = FormattedTextRenderer(context, props.copy(), layoutContext, spannableContext.textView)
        var allNodes = node.children
        val formattedNumber = props.formattedNumber()
        if (formattedNumber != null) {
            // After the first section, an AudioNode with no content is still added whenever a
            // formatted number exists.
            var first = AudioNode()
            if (!contentAdded) {
                first.setContent(formattedNumber)
                contentAdded = true
            }
            pendingChildren.add(first)
        }
        // The label appears only in read-only mode for manually checked questions. It is added to
        // every such section.
        if (props.readOnly && props.question.manualCheck) {
            val markLabel = AudioNode()
            markLabel.setContent("[批改] ")
            markLabel.style.add("tp-text-muted")
            pendingChildren.add(markLabel)
        }

        if (props.question.contentAccessibility != null && !accessibilityAdded) {
            accessibilityAdded = true
            pendingChildren.add(IconSpan(context, spannableContext.textView, visitor.builder, props))
        }

        // Prefix nodes go before the section's children. For example, with a number and 2
        // children, the number takes index 0 and the children take 1 and 2.
        allNodes = pendingChildren + allNodes
        pendingChildren.clear()
        layoutContext.nodes = allNodes
        var lastNodeIndex = allNodes.size - 1
        if (lastNodeIndex >= 0) {
            for (i in allNodes.indices) {
                val child = allNodes[i]
                // The current position is stored before accept, so the visitor can read it from
                // layoutContext.
                layoutContext.index = i
                child.accept(visitor)
            }
        }

        spannableContext.setContent(visitor.builder, visitor.groupStates)
        this.layouts.add(spannableContext)
    }

    override fun visitImageNode(node: ImageNode) {
        val summaryDetailsView = SummaryDetailsView(context, node.summary, node.children)
        summaryDetailsView.buildViews()
        this.layouts.add(summaryDetailsView)
    }

    override fun visitBlankNode(node: BlankNode) {
        val blankNode = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, context.dip(1))
        // The 30 vertical margins are raw pixels, while the height is converted from 1dp.
        params.setMargins(0, 30, 0, 30)
        blankNode.layoutParams = params
        blankNode.setBackgroundColor(ContextCompat.getColor(context, R.color.border_primary_color))

        this.layouts.add(blankNode)
    }
}
