/*
 * Shows a CheckPage's text in one TextView and hides that view when the text is empty; the
 * CheckListPage, HeaderPage and PartitionPage overloads pass to HomeworkCheckView's default
 * handling.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.testable.CheckListPage
import com.ll100.leaf.ui.common.testable.CheckPage
import com.ll100.leaf.ui.common.testable.HeaderPage
import com.ll100.leaf.ui.common.testable.HomeworkCheckView
import com.ll100.leaf.ui.common.testable.PartitionPage
import kotterknife.bindView

class WorkathonStatisticsPartitionHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), HomeworkCheckView {

    /**
     * Found by id among this layout's children on first access.
     */
    val view by bindView<TextView>(R.id.workathon_statistics_partition_header)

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
        // Only the exact empty string collapses the view with GONE; blank text such as spaces
        // stays VISIBLE, and the text is assigned either way.
        if (page.text == "") {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
        view.text = page.text
    }

}
