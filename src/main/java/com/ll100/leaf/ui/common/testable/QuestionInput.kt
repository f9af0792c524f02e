package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2

/**
 * Attachment event that wraps the question input it refers to.
 */
class QuestionInput(val input: QuestionInput2) : AttachmentEvent
