/*
 * Binds each FileAttachment to one list cell by loading its fileUrl through Glide into the cell's
 * image view, with the adapter holding the attachment list it was built with.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_math.R
import com.ll100.leaf.model.FileAttachment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AttachmentAdapter(private val context: Context, private val attachments: List<FileAttachment>) :
        BaseQuickAdapter<FileAttachment, BaseViewHolder>(R.layout.view_attachment_cell_item, attachments) {

    override fun convert(holder: BaseViewHolder, attachment: FileAttachment) {
        // The image view is looked up by id on every bind, not cached in the holder.
        val imageView = holder.itemView.findViewById<ImageView>(R.id.pic_iv)
        Glide.with(context).load(attachment.fileUrl).apply(RequestOptions().fitCenter().centerCrop()).into(imageView)
    }
}
