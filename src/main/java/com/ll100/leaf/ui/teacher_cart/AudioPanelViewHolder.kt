/*
 * Recycler view holder with the same two nullable audio fields, a player and a control panel, both
 * left null until outside code sets them.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer
import com.chad.library.adapter.base.BaseViewHolder

public class AudioPanelViewHolder : BaseViewHolder, Mappable {

  public var player: AudioPlayer? = null
  public var audioControlPanelView: AudioControlPanelView? = null


  public constructor(view: View) : super(view) {

  }
}
