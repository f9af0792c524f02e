/*
 * Pairs a tag name with a count that starts at zero.
 */
package com.ll100.leaf.model

class TagCount : BaseModel() {
    lateinit var tagName: String
    var count: Int = 0
}
