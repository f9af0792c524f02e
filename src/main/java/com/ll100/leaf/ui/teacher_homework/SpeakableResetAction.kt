/*
 * Reset callback that resumes the given SpeakablePlayer when invoked.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.ui.common.speakable.SpeakablePlayer

class SpeakableResetAction(private val speakablePlayer: SpeakablePlayer) : () -> Unit {
  override fun invoke() {
    speakablePlayer.resume()
  }
}
