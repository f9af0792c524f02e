/*
 * Recycler view holder that also carries an optional audio player and audio control panel; both
 * start null and nothing here assigns them.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer
import com.chad.library.adapter.base.BaseViewHolder

public class AudioPanelItemHolder : BaseViewHolder , Mappable  {

  public var player: AudioPlayer? = null
  public var audioControlPanelView: AudioControlPanelView? = null

  public constructor(view: View) : super(view) {
  }
}
