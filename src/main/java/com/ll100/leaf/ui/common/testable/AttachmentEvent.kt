/*
 * An empty marker interface. AttachmentsView2 casts it to AttachmentsEvent.
 */
package com.ll100.leaf.ui.common.testable

interface AttachmentEvent {
}
