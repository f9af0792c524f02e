/*
 * Binds each UserProfile to a row of the class list. The row shows the profile's fullname and
 * opens ClazzActivity with the profile under the "clazz" extra when tapped. Only the final row
 * hides its divider.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.content.Intent
import android.view.View
import com.ll100.bang_math.R
import com.ll100.leaf.model.UserProfile
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import android.widget.TextView
import org.jetbrains.anko.intentFor

class ClazzListAdapter(
    clazzs: List<UserProfile>,
    val context: Context
) : BaseQuickAdapter<UserProfile, BaseViewHolder>(R.layout.student_container_clazz_item, clazzs) {
    override fun convert(holder: BaseViewHolder, clazz: UserProfile) {
        holder.itemView.apply {
            val titleTextView = holder.getView<TextView>(R.id.student_clazz_item_name)
            titleTextView.text = clazz.fullname

            setOnClickListener {
                // NEW_TASK lets startActivity run from a non-Activity context such as the
                // application context; BROUGHT_TO_FRONT is added alongside it.
                val intent = this@ClazzListAdapter.context.intentFor<ClazzActivity>("clazz" to clazz).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                }
                this@ClazzListAdapter.context.startActivity(intent)
            }

            // Rows are recycled, so both branches set the divider. An item equal to data's last
            // element loses it.
            if (clazz == data.last()) {
                holder.getView<View>(R.id.divider_view).visibility=View.GONE
            } else {
                holder.getView<View>(R.id.divider_view).visibility=View.VISIBLE
            }
        }
    }
}
