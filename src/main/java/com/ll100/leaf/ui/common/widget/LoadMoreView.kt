package com.ll100.leaf.ui.common.widget

import com.ll100.bang_math.R

/**
 * Supplies the layout and the end, fail and loading view ids for the load-more footer.
 */
class LoadMoreView : d.d.a.c.a.j.a() {
  override fun b(): Int {
    return R.layout.load_more_view
  }

  protected override fun c(): Int {
    return R.id.load_more_load_end_view
  }

  protected override fun d(): Int {
    return R.id.load_more_load_fail_view
  }

  protected override fun f(): Int {
    return R.id.load_more_loading_view
  }
}
