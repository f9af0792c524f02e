package com.ll100.leaf.ui.common.testable

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R

class UploadInputAdapter(uploadInputItems: List<UploadItem>) : BaseQuickAdapter<UploadItem, BaseViewHolder>(R.layout.item_testable_upload_recycle, uploadInputItems) {

  override fun convert(holder: BaseViewHolder, uploadInputItem: UploadItem) {
    val uploadView = holder.itemView
    val stateTextView = uploadView.findViewById<TextView>(R.id.testable_upload_state)
    val titleTextView = uploadView.findViewById<TextView>(R.id.testable_upload_question)
    val item = uploadInputItem.resolveLatest()

    titleTextView.text = "${item.questionInputId} - ${item.userInput.answerText}"
    if (item.status == UploadItem.UploadStatus.pending) {
      stateTextView.text = "未提交"
    } else if(item.status == UploadItem.UploadStatus.uploaded) {
      stateTextView.text = "已提交"
    } else if(item.status == UploadItem.UploadStatus.uploading) {
      stateTextView.text = "提交中"
    } else {
      stateTextView.text = "提交失败"
    }

    //初始化分割线状态
    val dividerView = uploadView.findViewById<View>(R.id.divider_view)
    //如果当前是最后一项则不需要显示分割线
    if (uploadInputItem === data.last()) {
      dividerView.visibility = View.GONE
    }
  }
}
