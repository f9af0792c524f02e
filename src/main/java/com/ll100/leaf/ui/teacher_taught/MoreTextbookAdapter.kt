/*
 * Shows a vertical list of courseware categories, one row each with a name, a cover image loaded
 * through Glide from coverUrl, and a description. The holder looks up its four views once when it
 * is created. onBindViewHolder fills them for a position and makes a tap anywhere on the row call
 * onClickItem with that row's category. The last row hides its divider.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ll100.bang_math.R
import com.ll100.leaf.model.CoursewareCategory

class MoreTextbookAdapter(private val context: Context,
                          private val moreTextBooks: List<CoursewareCategory>,
                          val onClickItem: (CoursewareCategory) -> Unit) :
        RecyclerView.Adapter<MoreTextbookAdapter.MoreViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.study_more_recycle_item, parent, false)
        return MoreViewHolder(view)
    }

    override fun onBindViewHolder(holder: MoreViewHolder, position: Int) {
        val item = moreTextBooks[position]
        holder.nameTextView.text = item.name

        val imageUrl = item.coverUrl
        Glide.with(context)
                .load(imageUrl)
                .into(holder.coverImageView)

        holder.descriptionTextView.text = item.description

        // The listener captures this bind's item, so a recycled holder reports the category it was
        // most recently bound to.
        holder.itemView.setOnClickListener {
            onClickItem(item)
        }

        // The check uses equals, so any earlier item equal to the last one also loses its divider.
        // An empty list never reaches this line, because getItemCount is then zero.
        if (moreTextBooks.last() == item) {
            holder.dividerView.visibility = View.GONE
        }
    }
    override fun getItemCount(): Int {
        return moreTextBooks.size
    }

    inner class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.study_more_test_name)
        val coverImageView: ImageView = itemView.findViewById(R.id.study_more_textbook_image)
        val descriptionTextView: TextView = itemView.findViewById(R.id.study_more_test_description)
        val dividerView: View = itemView.findViewById(R.id.divider_view)
    }
}
