/*
 * Namespaces a wrapped storage: each key is stored as prefix + key, and keys() lists only the
 * prefixed keys with the prefix removed.
 */
package lib.common.storage

class PrefixedStorage(private val storage: Storage, private var prefix: String = "") : Storage {
    override fun <T> preference(key: String, transformer: Transformer<T>): Preference<T> = Preference<T>(key, this, transformer)

    override fun <T> put(key: String, value: T?, transformer: Transformer<T>) = storage.put(prefix + key, value, transformer)
    override fun <T> get(key: String, transformer: Transformer<T>): T? = storage.get(prefix + key, transformer)
    override fun remove(key: String) = storage.remove(prefix + key)
    /**
     * This removes only the keys that carry the prefix from the wrapped storage.
     */
    override fun clear() {
        // toList takes a snapshot of the keys first; remove adds the prefix back on.
        keys().toList().forEach { remove(it) }
    }

    override fun keys(): Iterable<String> {
        // With prefix user_ and stored keys user_name and other, this returns name; the default
        // empty prefix matches every key.
        return storage.keys().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }

    override fun transaction(block: () -> Unit) = block()
}
