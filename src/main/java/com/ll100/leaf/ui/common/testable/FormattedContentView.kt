/*
 * Turns PlainRecord items into a vertical column of child views by having each record visit one
 * HtmlRenderer and then adding the views the renderer collected.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import com.ll100.leaf.model.PlainRecord

@SuppressLint("ViewConstructor")
class FormattedContentView(val env: Context) : LinearLayout(env) {
    var onItemClick: (() -> Unit)? = null

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Existing children are not removed, so a second call appends another set; every added view
     * forwards taps to onItemClick when it is set.
     */
    fun renderContent(formattedContent: List<PlainRecord>, props: TextStyle) {
        val renderer = HtmlRenderer(props, env)
        formattedContent.forEach { record ->
            record.accept(renderer)
        }
        renderer.views.forEach {
            it.setOnClickListener { onItemClick?.invoke() }
            this.addView(it)
        }
    }
}
