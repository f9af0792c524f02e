/*
 * Builds its audio playback from the suite's mediaUrl and mediaDuration, which must both be
 * non-null, and dispatches its entry once its theme is applied.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.PaperItem

class MediaEntryPage(private var entry: PaperItem, suite: ContentBlock) : QuestionAudioPlayback(suite.mediaUrl!!, suite.mediaDuration!!.toDouble()) {

  override fun applyTheme(controller: TestablePageFragment) {
    super.applyTheme(controller)
    controller.dispatchEntryEvent(entry)
  }

}
