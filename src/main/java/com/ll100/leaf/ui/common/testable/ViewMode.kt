/*
 * Enumerates the three modes a view can be shown in.
 */
package com.ll100.leaf.ui.common.testable

enum class ViewMode {
    preview, testing, view;
}
