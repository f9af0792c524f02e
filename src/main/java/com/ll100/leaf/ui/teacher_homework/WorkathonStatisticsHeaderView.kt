/*
 * Shows a CheckPage's text in one TextView, which is found by id among this layout's children. The
 * CheckListPage, HeaderPage and PartitionPage overloads pass to HomeworkCheckView's default
 * handling.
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

class WorkathonStatisticsHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), HomeworkCheckView {

    val view by bindView<TextView>(R.id.workathon_statistics_header)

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
        // The text is set as given, so an empty string leaves an empty but still visible view,
        // unlike the partition header, which hides it.
        view.text = page.text
    }

}
