/*
 * Modes that decide how each question's stat chart is drawn.
 */
package com.ll100.leaf.ui.common.testable

enum class PageDisplayStyle {
    PENDING,
    PREVIEW,
    FINISHED
}
