/*
 * Puts a MemoryStorage in front of a wrapped Storage: writes go to both, and reads try memory
 * first, copying a hit from the wrapped store into memory.
 */
package lib.common.storage

/**
 * Stores values in memory too to avoid additional queries.
 *
 * Memory storage will be cleared as well when cleaning a storage.
 */
class CachedStorage(private val storage: Storage) : Storage {

    private val memory: Storage = MemoryStorage()

    override fun <T> preference(key: String, transformer: Transformer<T>): Preference<T> = Preference<T>(key, this, transformer)

    override fun <T> put(key: String, value: T?, transformer: Transformer<T>) {
        memory.put(key, value, transformer)
        storage.put(key, value, transformer)
    }

    override fun <T> get(key: String, transformer: Transformer<T>): T? {
        // Memory drops null values, so a null is treated as a miss and always queries the wrapped
        // store.
        return memory.get(key, transformer) ?: storage.get(key, transformer)?.also { memory.put(key, it, transformer) }
    }

    override fun clear() {
        // Copying the keys to a list first avoids changing the wrapped store's key set while
        // iterating over it; every key the wrapped store lists is removed.
        keys().toList().forEach { storage.remove(it) }
        memory.clear()
    }

    override fun keys(): Iterable<String> = storage.keys()

    override fun remove(key: String) {
        storage.remove(key)
        memory.remove(key)
    }

    override fun transaction(block: () -> Unit) = block()
}
