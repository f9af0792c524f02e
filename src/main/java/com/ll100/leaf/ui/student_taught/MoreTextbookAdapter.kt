/*
 * Binds each CoursewareCategory into a row showing its name, description and a cover image loaded
 * by Glide. Taps on the whole row are forwarded to the onClickItem callback that the caller
 * supplies. The row divider is hidden when the bound item equals the adapter's last element.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MoreTextbookAdapter(
    private val context: Context,
    moreTextBooks: List<CoursewareCategory>,
    val onClickItem: (CoursewareCategory) -> Unit

) : BaseQuickAdapter<CoursewareCategory, BaseViewHolder>(R.layout.study_more_recycle_item, moreTextBooks) {

    override fun convert(holder: BaseViewHolder, textbook: CoursewareCategory) {
        val nameTextView: TextView = holder.itemView.findViewById(R.id.study_more_test_name)
        val textbookImage: ImageView = holder.itemView.findViewById(R.id.study_more_textbook_image)
        val descriptionTextView: TextView = holder.itemView.findViewById(R.id.study_more_test_description)
        val dividerView: View = holder.itemView.findViewById(R.id.divider_view)

        nameTextView.text = textbook.name
        // Glide fetches coverUrl asynchronously into the image view, using the context given to
        // the constructor rather than the row's own context.
        Glide.with(context).load(textbook.coverUrl).into(textbookImage)
        descriptionTextView.text = textbook.description

        // The listener is replaced on every bind, so a reused row always reports the textbook
        // currently bound to it.
        holder.itemView.setOnClickListener {
            onClickItem(textbook)
        }

        if (data.last() == textbook) {
            dividerView.visibility = View.GONE
        }
    }
}
