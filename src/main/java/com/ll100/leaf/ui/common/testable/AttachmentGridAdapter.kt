/*
 * Fills a RecyclerView grid with thumbnails of an answer's local attachment files. While the
 * question's attachment limit is not reached, it adds one trailing slot that shows a camera icon.
 * Every cell passes its position and the current item count to onItemClicked, so the caller can
 * tell a thumbnail tap from a tap on the add slot.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.FileAttachment

class AttachmentGridAdapter(val userBaseActivity: AuthenticatedActivity, private val props: QuestionProps,
                            private val attachments: List<FileAttachment>,
                            val onItemClicked: (pos: Int, count: Int) -> Unit):
        RecyclerView.Adapter<AttachmentGridAdapter.AttachmentViewHolder>() {

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val imageView = holder.imageView
        // Positions below attachments.size are real files, and the only other position is the
        // extra slot added by getItemCount.
        if (position < attachments.size) {
            val picUrl = "file://" + attachments[position].fileUrl
            // If the activity is finishing or destroyed, loading is skipped and the view keeps
            // whatever image it last showed.
            if (userBaseActivity.isFinishingOrDestroyed().not()) {
                userBaseActivity.runOnUiThread {
                    Glide.with(userBaseActivity).load(picUrl).apply(RequestOptions().fitCenter().centerCrop()).into(imageView)
                }
            }
        } else {
            imageView.setImageResource(R.drawable.ic_photo_camera)
        }
        imageView.setOnClickListener {
            onItemClicked.invoke(position, itemCount)
        }
    }

    override fun getItemCount(): Int {
        // With a limit of 3, two attachments give 3 items, the last being the camera slot, while
        // three attachments give 3 items with no slot.
        val count = if (attachments.size >= props.question.maxAttachmentsCount) attachments.size else attachments.size + 1
        return count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_grid_item, parent, false)
        return AttachmentViewHolder(view)
    }

    inner class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.pic_iv)
    }
}
