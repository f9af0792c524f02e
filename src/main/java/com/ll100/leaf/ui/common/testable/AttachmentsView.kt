/*
 * Shows file attachments as a horizontal strip and opens a detail screen for the one tapped. The
 * constructor inflates the cell layout into this view, so the bound RecyclerView exists before
 * showAttachments puts a new adapter and layout manager on it. Tapping item N sends that
 * attachment's fileUrl under the "fileUrl" extra.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_math.R
import com.ll100.leaf.model.FileAttachment
import kotterknife.bindView
import org.jetbrains.anko.internals.AnkoInternals

class AttachmentsView(context: Context) : LinearLayout(context) {
  val attachmentsRecycleView by bindView<RecyclerView>(R.id.gridView)

  init {
    LayoutInflater.from(context).inflate(R.layout.view_question_attachment_cell, this)
  }

  fun showAttachments(attachments: List<FileAttachment>) {
    val adapter = AttachmentAdapter(context, attachments)
    attachmentsRecycleView.adapter = adapter
    attachmentsRecycleView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    adapter.notifyDataSetChanged()

    adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
      override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The click position indexes the list captured from showAttachments, which is the same
        // list the adapter was built from.
        val fileAttachment = attachments[position]
        AnkoInternals.createIntent(context, ImageDistinctActivity::class.java, arrayOf("fileUrl" to fileAttachment.fileUrl))
          .let { context.startActivity(it) }
      }
    })

  }
}
