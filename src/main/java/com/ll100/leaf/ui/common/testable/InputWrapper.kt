/*
 * Wraps a QuestionInput2 so it can be delivered as an AttachmentEvent.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2

class InputWrapper(val input: QuestionInput2) : AttachmentEvent
