/*
 * Binds one key and transformer to a storage; getAndRemove reads the value and then deletes the
 * key, returning null if it was absent.
 */
package lib.common.storage

class Preference<T>(private val key: String, private val storage: Storage, private val transformer: Transformer<T>) {
    fun get(): T? = storage.get(key, transformer)

    fun getAndRemove(): T? {
        val result = get()
        storage.remove(key)
        return result
    }

    fun set(value: T?) {
        storage.put(key, value, transformer)
    }
}
