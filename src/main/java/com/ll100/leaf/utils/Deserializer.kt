/*
 * Turns a stored string into a value of E, or null.
 */
package com.ll100.leaf.utils

interface Deserializer<E> {
    fun deserialize(value: String): E?
}
