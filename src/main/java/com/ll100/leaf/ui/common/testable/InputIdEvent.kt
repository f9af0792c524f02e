/*
 * Attachment event carrying only the numeric id of one input.
 */
package com.ll100.leaf.ui.common.testable

class InputIdEvent(val inputId: Long): AttachmentEvent
