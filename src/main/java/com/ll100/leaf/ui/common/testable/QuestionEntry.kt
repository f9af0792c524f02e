/*
 * Question item for a paper entry, open for subclassing, adding nothing of its own.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperItem
import com.ll100.leaf.model.Question

open class QuestionEntry(entry: PaperItem, question: Question) : QuestionItem(entry, question)
