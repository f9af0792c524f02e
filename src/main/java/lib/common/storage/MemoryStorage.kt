/*
 * Keeps values in a HashMap as they are and ignores the transformer; putting null removes the key,
 * so get then returns null.
 */
package lib.common.storage

class MemoryStorage(private val map: HashMap<String, Any?> = HashMap()) : Storage {
    override fun <T> preference(key: String, transformer: Transformer<T>): Preference<T> = Preference<T>(key, this, transformer)

    override fun <T> put(key: String, value: T?, transformer: Transformer<T>) {
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = value
        }
    }

    /**
     * The cast is unchecked, so reading a key with a type other than the stored one fails with
     * ClassCastException only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: String, transformer: Transformer<T>): T? = map[key] as T?

    override fun remove(key: String) {
        map.remove(key)
    }

    override fun clear() = map.clear()
    override fun keys(): Iterable<String> = map.keys
    override fun transaction(block: () -> Unit) = block()
}
