/*
 * Binds each Schoolbook row to its full name and shows the check icon only on the row whose id
 * matches the schoolbook given at construction. With a null selection, no row shows the icon.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.model.Schoolbook

class SchoolbookAdapter(schoolbooks: MutableList<Schoolbook>, private val selectedSchoolbook: Schoolbook?) : BaseQuickAdapter<Schoolbook, BaseViewHolder>(R.layout.item_schoolbook_recycle, schoolbooks) {
    override fun convert(holder: BaseViewHolder, schoolbook: Schoolbook) {
        val provinceTextView: TextView = holder.itemView.findViewById(R.id.schoolbook_name_text)
        provinceTextView.text = schoolbook.fullname
        val schoolbookSelectedIcon: ImageView = holder.itemView.findViewById(R.id.schoolbook_select_icon)
        if (selectedSchoolbook != null && selectedSchoolbook.id == schoolbook.id) {
            schoolbookSelectedIcon.visibility = View.VISIBLE
        } else {
            schoolbookSelectedIcon.visibility = View.GONE
        }

        val dividerView: View = holder.itemView.findViewById(R.id.divider_view)

        // data is the adapter's backing list, and convert only runs for an existing row, so the
        // list is never empty here. The test uses ==, which calls Schoolbook's equals, so any row
        // equal to the final element also hides its divider.
        if (schoolbook == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
