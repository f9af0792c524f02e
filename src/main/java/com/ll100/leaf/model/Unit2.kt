/*
 * Named unit used as a heading item, with its title always read from name.
 */
package com.ll100.leaf.model

import java.util.ArrayList

class Unit2(name: String) : BaseModel(), HeadingItem {
    lateinit var type: String
    var name: String = name
    var tagList: List<String> = ArrayList()

    override val title: String
        get() = name

    /**
     * Id 4 gives "unit- 4", with a space after the hyphen.
     */
    fun pageCachedKey(): String = "unit- $id"

    override fun headingType(): String {return "Unit"}
}
