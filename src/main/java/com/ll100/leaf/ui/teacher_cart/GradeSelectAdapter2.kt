/*
 * Binds a list of teacherships with one row each. Each row shows the subject name, and the row
 * equal to the teachership passed in at construction gets a check icon. The divider is hidden
 * under the last row.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

public class GradeSelectAdapter2 : BaseQuickAdapter<TeachershipInfo, BaseViewHolder> {
  private val currentTeachership: Teachership

  override fun convert(holder: BaseViewHolder, teachershipInfo: TeachershipInfo) {
    val itemView = holder.itemView
    val teachership = teachershipInfo.teachership
    val provinceTextView = itemView.findViewById<TextView>(R.id.select_city_item_tv)
    provinceTextView.setText(teachership.subjectName)

    val dividerView = itemView.findViewById<View>(R.id.divider_view)
    // Rebuilt from all adapter data on every bind so the last teachership can be found; with rows
    // A, B, C only the divider under C is hidden.
    val teachershipList = ArrayList<Teachership>()
    for (info: TeachershipInfo in data) {
      teachershipList.add(info.teachership)
    }
    if (teachership == teachershipList.last()) {
      dividerView.setVisibility(View.GONE)
    }
    val checkIcon = itemView.findViewById<ImageView>(R.id.check_icon)
    // Compared with ==, so the check follows the equals of Teachership, not object identity.
    if (currentTeachership == teachership) {
      checkIcon.setVisibility(View.VISIBLE)
    } else {
      checkIcon.setVisibility(View.GONE)
    }
  }

  public constructor(teachershipInfos: List<TeachershipInfo>,  currentTeachership: Teachership) : super(R.layout.cart_select_grade_item, teachershipInfos) {
    this.currentTeachership = currentTeachership
  }
}
