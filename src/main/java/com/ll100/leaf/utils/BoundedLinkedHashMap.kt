/*
 * Insertion-ordered map that drops its eldest entry once size exceeds maxSize; a null maxSize
 * means unbounded.
 */
package com.ll100.leaf.utils

class BoundedLinkedHashMap<T>(private val maxSize: Int?) : LinkedHashMap<Any, T>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, T>): Boolean {
        return maxSize != null && size > maxSize
    }
}
