/*
 * Describes an inline formula element with source, ratio, size and style strings; a visitor sees
 * it through visitChoiceNode, and it never reports starting with punctuation.
 */
package com.ll100.leaf.model

import com.google.gson.annotations.SerializedName

class Formula : InlineElement() {
    lateinit var src: String
    var formula: String? = null
    lateinit var ratio: String
    var width: String? = null
    var height: String? = null
    /**
     * Gson reads and writes this field under the hyphenated JSON key.
     */
    @SerializedName("vertical-align")
    var verticalAlign: String? = null
    var style: List<String> = ArrayList()

    override fun accept(visitor: NodeVisitor) {
        visitor.visitChoiceNode(this)
    }

    override fun startWithPunctuation(): Boolean? {
        return false
    }
}
