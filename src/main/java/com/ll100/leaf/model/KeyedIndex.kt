/*
 * Groups items into lists by a key computed from each item, keeping insertion order within each
 * key.
 */
package com.ll100.leaf.model

class KeyedIndex<K, T>(private val keyFunction: (T) -> K) {
    private val index = HashMap<K, MutableList<T>>()

    fun findLast(key: K): T? {
        // Returns the item added last for the key, or null if none was added.
        return index[key]?.last()
    }

    /**
     * For an unknown key this returns a new empty list that is not stored, so adding to it leaves
     * the index unchanged.
     */
    fun findAll(key: K): MutableList<T> {
        return index[key] ?: mutableListOf()
    }

    fun add(item: T) {
        val key = keyFunction(item)
        val list = index[key] ?: mutableListOf()
        list.add(item)
        index[key] = list
    }
}
