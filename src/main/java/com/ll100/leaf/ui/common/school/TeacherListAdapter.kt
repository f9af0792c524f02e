/*
 * Renders each teachership as a row showing the teacher's name, the teacher's avatar and a line
 * naming the subject taught. It hides the divider under the final row.
 */
package com.ll100.leaf.ui.common.school

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.Teachership
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeacherListAdapter(teacherships: List<Teachership>, private val activity: AuthenticatedActivity) : BaseQuickAdapter<Teachership, BaseViewHolder>(R.layout.generic_teacher_list_item, teacherships) {

    override fun convert(holder: BaseViewHolder, teachership: Teachership) {
        val itemView = holder.itemView
        val teacherProfile = teachership.teacher

        val titleView = itemView.findViewById<View>(R.id.generic_user_list_item_title) as TextView
        titleView.text = teacherProfile.name

        val iconView = itemView.findViewById<ImageView>(R.id.generic_user_list_item_icon)
        // Skips the Glide load once the activity is finishing or destroyed, because Glide rejects
        // loads for a destroyed activity.
        if (!activity.isFinishingOrDestroyed()) {
            Glide.with(activity).load(teacherProfile.avatarUrl).apply(RequestOptions().fitCenter()).into(iconView)
        }

        val subjectView = itemView.findViewById<View>(R.id.generic_user_list_item_subject) as TextView
        // subjectName is appended after a fixed label prefix.
        subjectView.text = "教授学科: " + teachership.subjectName

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // Equality with the last item picks out the final row. Its divider is set to GONE, which
        // removes its space, unlike the student list's INVISIBLE.
        if (data!!.last() == teachership) {
            dividerView!!.visibility = View.GONE
        }
    }
}
