/*
 * Stacks rendered content views vertically with 10dp side margins, building them by passing each
 * PlainRecord node to one HtmlRenderer, and relays clicks and attachment events to them.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ll100.leaf.model.PlainRecord
import org.jetbrains.anko.dip

class ContentLinearLayout(val env: Context) : LinearLayout(env) {
    init {
        orientation = VERTICAL
        val marginLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        marginLayoutParams.setMargins(context.dip(10), 0, context.dip(10), 0)
        layoutParams = marginLayoutParams
    }

    var onItemClick: (() -> Unit)? = null

    /**
     * Only direct children that are HighlightTextView get the event; other children are skipped.
     */
    fun dispatchEvent(event: AttachmentEvent) {
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            (childView as? HighlightTextView)?.dispatchEvent(event)
        }
    }

    fun addContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        val renderer = HtmlRenderer(props, env)
        for (formattedNode in formattedContent) {
            formattedNode.accept(renderer)
        }

        for (view in renderer.views) {
            val marginLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These margins are raw pixels, unlike the dip margins set on the layout itself.
            marginLayoutParams.setMargins(0, 10, 0, 10)
            // Params the renderer already set on a view are kept.
            if (view.layoutParams == null) {
                view.layoutParams = marginLayoutParams
            }
            // Every child shares one callback with no item argument; clicks do nothing while it is
            // null.
            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clickedView: View?) {
                    onItemClick?.invoke()
                }
            })
            addView(view)
        }
    }
}
