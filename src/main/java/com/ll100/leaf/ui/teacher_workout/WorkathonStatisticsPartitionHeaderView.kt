/*
 * Acts as a page visitor that shows a text entry's text as a section header and hides the header
 * when that text is empty. The other page callbacks keep the interface's default behaviour.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.testable.EntryContainer
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionItem
import com.ll100.leaf.ui.common.testable.SuiteItem
import com.ll100.leaf.ui.common.testable.TextEntry
import kotterknife.bindView

class WorkathonStatisticsPartitionHeaderView : RelativeLayout, PageVisitor {
    val view: TextView by bindView(R.id.workathon_statistics_partition_header)

    /**
     * Nothing is inflated here, so the header TextView must be a child declared in the XML that
     * uses this view.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { }

    override fun onIntroPage(page: QuestionItem) {
        super<PageVisitor>.onIntroPage(page)
    }

    override fun onEntryPage(page: TextEntry) {
        if (page.text == "") {
            view.visibility = GONE
        } else {
            view.visibility = VISIBLE
        }
        view.text = page.text
    }

    override fun onOutroPage(page: SuiteItem) {
        super<PageVisitor>.onOutroPage(page)
    }

    override fun onQuestionPage(page: EntryContainer) {
        super.onQuestionPage(page)
    }
}
