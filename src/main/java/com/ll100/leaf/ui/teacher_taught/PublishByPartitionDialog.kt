/*
 * Lets the user choose either the whole test paper or one of its partitions and hands that choice
 * back to the screen that opened it. onSafeCreate reads the partition list from the intent and
 * wires three clicks: the label opens a wheel picker, cancel finishes with no result, and confirm
 * returns the selection. The picker's listener writes both the label text and selectedPartition,
 * so confirm only reads what the last pick left there. A null selection stands for the whole
 * paper.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.TestPaperInfo
import com.xw.repo.VectorCompatTextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.jakewharton.rxbinding2.view.RxView
import lib.common.layout.ContentLayout
import kotterknife.bindView

@ContentLayout(R.layout.teacher_publish_partition_dialog)
class PublishByPartitionDialog : BaseActivity() {
  val cancelButton: Button by bindView(R.id.filter_cancel)
  val confirmButton: Button by bindView(R.id.filter_confirm)
  val selectPartitionTextView: VectorCompatTextView by bindView(R.id.module_text)
  companion object {
    // Sent as the result code on confirm instead of the platform's RESULT_OK, so the opening
    // screen must compare against 100.
    val resultCode = 100
  }
  var partitions: List<TestPaperInfo> = mutableListOf()
  /**
   * Stays null until a partition is picked, so confirming straight away returns the whole paper.
   */
  var selectedPartition: TestPaperInfo? = null

  fun showPartitionPicker() {
    val pvOption = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, _, _, _ ->
      // 第一项为整张试卷，其余依次对应各分区
      val partition: TestPaperInfo?
      if (options1 >= 1){
        // The whole-paper row shifts indexes by one: row 2 in the picker maps to partitions[1].
        partition = partitions[options1 - 1]
        selectPartitionTextView.text = partition.name
      } else {
        selectPartitionTextView.text = "整张试卷"
        partition = null
      }
      selectedPartition = partition
    })
    pvOption.setOutSideCancelable(true)
    pvOption.setCancelText("取消")
    pvOption.setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
    pvOption.setSubmitText("确定")
    pvOption.setSubmitColor(ContextCompat.getColor(this, R.color.color_danger))

    // A new picker is built on every tap of the label, so it always reflects the current
    // partitions list.
    val pvOptions = pvOption.build<String>()
    // Labels must keep the order the listener assumes: whole paper at row 0, then partitions in
    // list order.
    val options1Items = mutableListOf("整张试卷").apply { addAll(partitions.map { it.name }) }
    pvOptions.setPicker(options1Items, null, null)
    // Show the picker that was just built.
    pvOptions.show()
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    partitions = intent.getSerializableExtra("partitions") as ArrayList<TestPaperInfo>
    RxView.clicks(selectPartitionTextView).subscribe {
      showPartitionPicker()
    }
    RxView.clicks(cancelButton).subscribe {
      finish()
    }
    RxView.clicks(confirmButton).subscribe {
      val returnIntent = Intent()
      returnIntent.putExtra("selectPartition", selectedPartition)
      setResult(resultCode, returnIntent)
      finish()
    }

  }

}
