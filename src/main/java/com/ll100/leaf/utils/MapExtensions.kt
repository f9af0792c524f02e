/*
 * Puts the key and value into this map and returns the same map, for chaining.
 */
package com.ll100.leaf.utils

fun <K, V> HashMap<K, V>.update(key: K, value: V) : HashMap<K, V> {
  this[key] = value
  return this
}
