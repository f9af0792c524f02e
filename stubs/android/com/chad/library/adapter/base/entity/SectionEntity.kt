// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the members this app calls.
package com.chad.library.adapter.base.entity

/** An item of a sectioned list: either a section header with a title, or an entry holding [t]. */
abstract class SectionEntity<T> {
    @JvmField
    var isHeader: Boolean = false

    @JvmField
    var t: T? = null

    @JvmField
    var header: String? = null

    constructor(isHeader: Boolean, header: String?) {
        this.isHeader = isHeader
        this.header = header
    }

    constructor(t: T?) {
        this.isHeader = false
        this.t = t
    }
}
