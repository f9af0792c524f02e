/*
 * An entry page that adds nothing to TextEntry beyond its own type.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem

class EntryPage(entry: PaperItem) : TextEntry(entry)
