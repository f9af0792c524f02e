/*
 * Lists upload items in a RecyclerView and redraws the whole list whenever a TestablePlaceholder
 * event arrives on the EventBus. The items are set through newInstance and read once in
 * onInitialize to build the adapter, and the bus registration lasts until onDestroy.
 */
package com.ll100.leaf.ui.common.testable

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.utils.EventBusUtils
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotterknife.bindView

@ContentLayout(R.layout.fragment_upload)
class UploadFragment : BaseLeafFragment() {
  val recyclerView by bindView<RecyclerView>(R.id.testable_upload_recycle)
  var uploadItems: List<UploadItem> = ArrayList()

  @Subscribe
  fun onEventMainThread(event: TestablePlaceholder) {
    recyclerView.adapter?.notifyDataSetChanged()
  }

  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  override fun onInitialize() {
    EventBusUtils.registerIfNeeded(this)

    super.onInitialize()
    val adapter = UploadInputAdapter(uploadItems)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(context)
  }

  companion object Factory {
    fun newInstance(uploadInputItems: List<UploadItem>): UploadFragment {
      val fragment = UploadFragment()
      // The list is stored in a plain field, not in fragment arguments, so it must be set before
      // onInitialize builds the adapter.
      fragment.uploadItems = uploadInputItems
      return fragment
    }
  }
}
