/*
 * Enumerates three result states, with ordinals following declaration order.
 */
package com.ll100.leaf.ui.common.testable

enum class ResultStatus {
    succeed, failed, complete;
}
