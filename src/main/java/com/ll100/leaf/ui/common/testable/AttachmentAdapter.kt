package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.b_2
import com.bumptech.glide.p.h_2
import com.ll100.bang_math.R
import com.ll100.leaf.model.FileAttachment
import d.d.a.c.a.c_2
import d.d.a.c.a.e_2

class AttachmentAdapter(private val context: Context, private val attachments: List<FileAttachment>) :
        c_2<FileAttachment, e_2>(R.layout.view_attachment_cell_item, attachments) {

    /**
     * Binds one attachment cell by loading the attachment's fileUrl into the pic_iv image view
     * through Glide.
     */
    override fun q(holder: e_2, attachment: FileAttachment) {
        val imageView = holder.itemView.findViewById<ImageView>(R.id.pic_iv)
        b_2.t(context).u(attachment.fileUrl).a(h_2().i().c()).u0(imageView)
    }
}
