package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem

/**
 * A text or secondary heading entry between the questions of a check list; its text labels the
 * questions that follow.
 */
class CheckPage(entry: PaperItem) : TextEntry(entry)
