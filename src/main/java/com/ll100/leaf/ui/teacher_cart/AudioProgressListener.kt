/*
 * Takes each playback position from a player's time-update stream and moves the panel's progress
 * bar. Once playback passes the suite's own media length, it stops the player and rewinds it to
 * the start.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.functions.Consumer

internal class AudioProgressListener(private val view: AudioControlPanelView, private val duration: Double,
                                     private val mediaDuration: Float?, private val player: AudioPlayer) : Consumer<Double> {

  override fun accept(position: Double) {
    // The bar is always scaled against the duration given to the constructor, not against the
    // player's reported length.
    view.updateProgress(position, duration)
    // Past the suite's own media length: stop and rewind to the start
    if (mediaDuration != null && position > mediaDuration) {
      player.pause()
      player.seekToSeconds(0.0)
      view.updateProgress(0.0, duration)
    }
  }
}
