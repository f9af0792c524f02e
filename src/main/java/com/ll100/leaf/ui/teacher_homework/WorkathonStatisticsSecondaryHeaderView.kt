/*
 * Puts a CheckPage's text into one TextView, which is found by id among this layout's children.
 * The CheckListPage, HeaderPage and PartitionPage overloads go to HomeworkCheckView's default
 * implementations.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.testable.CheckListPage
import com.ll100.leaf.ui.common.testable.CheckPage
import com.ll100.leaf.ui.common.testable.HeaderPage
import com.ll100.leaf.ui.common.testable.HomeworkCheckView
import com.ll100.leaf.ui.common.testable.PartitionPage
import kotterknife.bindView

class WorkathonStatisticsSecondaryHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), HomeworkCheckView {

    val view by bindView<TextView>(R.id.workathon_statistics_secondary_header)

    override fun showPage(page: CheckListPage) {
        super<HomeworkCheckView>.showPage(page)
    }

    override fun showPage(page: HeaderPage) {
        super<HomeworkCheckView>.showPage(page)
    }

    override fun showPage(page: PartitionPage) {
        super<HomeworkCheckView>.showPage(page)
    }

    override fun showPage(page: CheckPage) {
        // Visibility is never changed here, so empty text still leaves the view in the layout,
        // unlike WorkathonStatisticsPartitionHeaderView.
        view.text = page.text
    }

}
