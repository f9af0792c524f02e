/*
 * Base for inline nodes, each of which must say whether it starts with punctuation; null is
 * allowed.
 */
package com.ll100.leaf.model

abstract class InlineElement: Node() {
    abstract fun startWithPunctuation(): Boolean?
}
