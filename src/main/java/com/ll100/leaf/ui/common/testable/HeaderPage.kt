package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem

/**
 * The primary heading of a partition of a check list.
 */
class HeaderPage(entry: PaperItem) : TextEntry(entry)
