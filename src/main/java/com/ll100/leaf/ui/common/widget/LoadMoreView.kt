/*
 * Gives the list library's load-more footer this app's layout, along with the ids of its loading,
 * failed and finished child views.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.bang_math.R

class LoadMoreView : com.chad.library.adapter.base.loadmore.LoadMoreView() {
  override fun getLayoutId(): Int {
    return R.layout.load_more_view
  }

  protected override fun getLoadEndViewId(): Int {
    return R.id.load_more_load_end_view
  }

  protected override fun getLoadFailViewId(): Int {
    return R.id.load_more_load_fail_view
  }

  protected override fun getLoadingViewId(): Int {
    return R.id.load_more_loading_view
  }
}
