/*
 * Walks a node tree and turns each visited section, heading and blank node into an Android view,
 * appended in visit order to views. Sections and headings each get their own HighlightTextView.
 * That view's text is built by a fresh RichTextRenderer over the node's children, with a
 * PunctuationScanner tracking the current child. Blank nodes become a thin divider line.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.BlankNode
import com.ll100.leaf.model.BlockNode
import com.ll100.leaf.model.Item
import com.ll100.leaf.model.NodeVisitor
import org.jetbrains.anko.dip

open class HtmlRenderer(private val props: TextStyle, private val env: Context) : NodeVisitor() {
  /**
   * Grows with every visit and is never cleared, so running one renderer over a second tree
   * appends after the first tree's views.
   */
  val views = mutableListOf<View>()

  override fun visitSectionNode(node: Item) {
    val textView = HighlightTextView(env, props)
    textView.movementMethod = LinkMovementMethod.getInstance()

    val punctuationScanner = PunctuationScanner()
    punctuationScanner.nodes = node.children
    val subVisitor = RichTextRenderer(props.copy(), env, textView, punctuationScanner)
    // The index is set before each child is accepted, so the scanner, which holds the same
    // children list, knows which sibling is being rendered.
    node.children.forEachIndexed { index, node ->
      punctuationScanner.index = index
      node.accept(subVisitor)
    }
    textView.setText(subVisitor.builder)
    textView.setTextColor(props.textColor)
    views.add(textView)
  }

  override fun visitHeading(node: BlockNode) {
    val textView = HighlightTextView(env, props)
    val subProps = props.copy()
    subProps.style.add("strong")
    val punctuationScanner = PunctuationScanner()
    punctuationScanner.nodes = node.children
    val subVisitor = RichTextRenderer(subProps, env, textView, punctuationScanner)
    node.children.forEachIndexed { index, node ->
      punctuationScanner.index = index
      node.accept(subVisitor)
    }
    textView.setText(subVisitor.builder)
    textView.setTextColor(props.textColor)
    // The size is scaled after the text is built. Levels 1 and 2 give 1.5x, so a size of 16
    // becomes 24, level 3 turns 16 into 19.2, and levels outside 1 to 4 keep the base size.
    if (node.level == 1) subProps.textSize *= 1.5f
    else if (node.level == 2) subProps.textSize *= 1.5f
    else if (node.level == 3) subProps.textSize *= 1.2f
    else if (node.level == 4) subProps.textSize *= 1.05f
    textView.textSize = subProps.textSize
    views.add(textView)
  }

  override fun visitBlankNode(node: BlankNode) {
    val layout = RelativeLayout(env)
    val lineParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            env.dip(1))
    // setMargins takes pixels, so the 30 above and below are raw pixels while the 1 dip height is
    // density scaled.
    lineParams.setMargins(0, 30, 0, 30)
    layout.layoutParams = lineParams
    layout.setBackgroundColor(ContextCompat.getColor(env, R.color.border_primary_color))
    views.add(layout)
  }
}
