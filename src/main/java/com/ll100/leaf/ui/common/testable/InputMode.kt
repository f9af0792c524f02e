/*
 * Names the three input modes; TestableState starts in normal.
 */
package com.ll100.leaf.ui.common.testable

enum class InputMode {
    normal,
    cloze,
    speakable,
}
