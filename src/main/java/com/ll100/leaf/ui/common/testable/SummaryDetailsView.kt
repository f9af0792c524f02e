/*
 * Shows a summary of inline elements that, once tapped, gives way to a list of child records. The
 * constructor inflates the layout, and buildViews must then fill both sections. Each section
 * renders through its own ContentLinearLayout with its own text colour.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.model.InlineElement
import com.ll100.leaf.model.Item
import com.ll100.leaf.model.PlainRecord
import com.ll100.leaf.utils.ScreenUtils
import org.jetbrains.anko.dip

class SummaryDetailsView(context: Context, val summary: List<InlineElement>, val children: List<PlainRecord>): RelativeLayout(context) {
    val summaryLayout: LinearLayout
        get() = findViewById(R.id.detail_summary_layout)

    val childrenLayout: LinearLayout
        get() = findViewById(R.id.detail_children_layout)

    init {
        LayoutInflater.from(context).inflate(R.layout.question_content_details_view, this);
    }

    fun buildViews() {
        // The summary elements are wrapped in one Item, so they render through the same addContent
        // call as the children.
        val item = Item()
        item.children = summary

        // Both sections share this width, the screen width minus 25 dp, at 17f text size with no
        // highlight id.
        val w = ScreenUtils.getScreenWidth(context) - context.dip(25)
        val summaryContent = ContentLinearLayout(context)
        var style = TextStyle(17f, w, highlightId = -1L, textColor = ContextCompat.getColor(context, R.color.question_input_color))
        summaryContent.addContent(listOf(item), style)
        summaryLayout.addView(summaryContent)

        style = TextStyle(17f, w, highlightId = -1L, textColor = ContextCompat.getColor(context, R.color.testable_text_color))
        val childrenContent = ContentLinearLayout(context)
        childrenContent.addContent(children, style)
        childrenLayout.addView(childrenContent)

        // Tapping the summary hides it and shows the children, and nothing here switches back.
        summaryContent.onItemClick = {
            summaryLayout.visibility = View.GONE
            childrenLayout.visibility = View.VISIBLE
        }
    }
}
