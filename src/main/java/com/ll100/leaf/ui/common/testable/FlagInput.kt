/*
 * An AttachmentEvent that carries a single Boolean value.
 */
package com.ll100.leaf.ui.common.testable

class FlagInput(val value: Boolean) : AttachmentEvent
