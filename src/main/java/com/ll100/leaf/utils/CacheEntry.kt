/*
 * Wraps a keyed value with the time the entry was created.
 */
package com.ll100.leaf.utils

import java.util.Date

import org.joda.time.DateTime

class CacheEntry<T>(val key: String, val value: T) {
    private val timestamp: Date? = Date()

    fun getTimestamp(): Date {
        return timestamp ?: DateTime.now().minusDays(7).toDate()
    }
}
