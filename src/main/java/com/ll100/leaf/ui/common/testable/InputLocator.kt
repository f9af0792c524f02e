/*
 * Looks up an Answer by input id, returning null when nothing matches.
 */
package com.ll100.leaf.ui.common.testable

interface InputLocator {
    fun findInput(id: Long): Answer?
}
