/*
 * Renders each student profile as a row with a name, an avatar, a tinted VIP badge and an inactive
 * marker, and hides the divider on the final row. Whether the VIP badge shows depends on the
 * viewer. Non-student accounts look up the student's subscription in the list passed in. Student
 * accounts use the profile's own memberExpired flag instead.
 */
package com.ll100.leaf.ui.common.school

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.StudentProfile
import com.ll100.leaf.model.Subscription
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class StudentListAdapter(students: List<StudentProfile>, private val subscriptions: List<Subscription>, private val activity: AuthenticatedActivity) : BaseQuickAdapter<StudentProfile, BaseViewHolder>(R.layout.generic_user_list_item, students) {

    override fun convert(holder: BaseViewHolder, student: StudentProfile) {
        val itemView = holder.itemView

        val titleView = itemView.findViewById<View>(R.id.generic_user_list_item_title) as TextView
        titleView.text = student.name

        val iconView = itemView.findViewById<ImageView>(R.id.generic_user_list_item_icon)
        // Glide refuses to start a load for a destroyed activity, so the avatar load is skipped
        // once the activity is finishing or destroyed.
        if (!activity.isFinishingOrDestroyed()) {
            Glide.with(activity).load(student.avatarUrl).apply(RequestOptions().fitCenter()).into(iconView)
        }

        val vipIcon = itemView.findViewById<View>(R.id.generic_user_list_vip_icon) as ImageView
        if (!activity.getCurrentAccount().isStudent) {
            // The first subscription whose userId equals the student id decides the badge. If no
            // subscription matches, the badge is hidden.
            val subscription = subscriptions!!.firstOrNull<Subscription>({ it.userId == student.id })
            if (subscription != null && subscription.subscribed()) {
                tintVipIcon(vipIcon, itemView)
            } else {
                vipIcon!!.setVisibility(View.GONE)
            }
        } else {
            if (!student.memberExpired) {
                tintVipIcon(vipIcon, itemView)
            } else {
                vipIcon!!.setVisibility(View.GONE)
            }
        }

        val isActivedIcon = itemView.findViewById<View>(R.id.user_no_active_icon)
        // Inactive students get a visible marker; active ones have it hidden.
        if (student.isActived) {
            isActivedIcon!!.setVisibility(View.GONE)
        } else {
            isActivedIcon!!.setVisibility(View.VISIBLE)
        }

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // Equality with the last data item picks out the final row. Its divider is made invisible,
        // so the divider's space is kept.
        if (data!!.last() == student) {
            dividerView!!.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * SRC_IN repaints the icon in the warning color while keeping its shape.
     */
    private fun tintVipIcon(vipIcon: ImageView, itemView: View) {
        vipIcon.setVisibility(View.VISIBLE)
        vipIcon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_warning), PorterDuff.Mode.SRC_IN)
    }
}
