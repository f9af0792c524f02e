/*
 * Open inline text element dispatched to visitTextNode; by default it builds an empty
 * SpannableString and reports no leading punctuation, and subclasses may override both.
 */
package com.ll100.leaf.model

import android.text.SpannableString

open class TextBlock : InlineElement() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visitTextNode(this)
    }

    open fun buildSpannableString(): SpannableString{
        return SpannableString("")
    }

    override fun startWithPunctuation(): Boolean? {
        return false
    }
}
