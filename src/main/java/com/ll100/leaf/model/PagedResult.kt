/*
 * One page of WorkathonInfo entries, with paging counts and an untyped extra map.
 */
package com.ll100.leaf.model

class PagedResult : BaseModel() {
    var list: List<WorkathonInfo> = ArrayList()
    var limit = 0
    var offset = 0
    var totalCount = 0
    var extra: Map<String, Any> = HashMap()

    fun unconfirmedHomeworksCount(): Int {
        // An absent or null entry counts as 0, and a fractional number is truncated by toInt.
        val value = extra["unconfirmed_homeworks_count"] as Number?
        return value?.toInt() ?: 0
    }
}
