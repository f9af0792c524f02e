/*
 * Event that carries a list of file attachments as an AttachmentEvent.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.FileAttachment

class AttachmentsEvent(val attachments: List<FileAttachment>) : AttachmentEvent
