/*
 * Event that carries one QuestionInput2 as an AttachmentEvent.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2

class InputEvent(val input: QuestionInput2) : AttachmentEvent
