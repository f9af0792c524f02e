/*
 * Converts values to and from nullable strings for storage.
 */
package lib.common.storage

interface Transformer<T> {
    fun serialize(value: T?): String?
    fun deserialize(value: String?): T?
}
