/*
 * Contract for key-value stores whose reads and writes go through a Transformer; the default
 * transaction only runs its block and adds no atomicity.
 */
package lib.common.storage

interface Storage {
    fun <T> preference(key: String, transformer: Transformer<T>): Preference<T> = Preference(key, this, transformer)
    fun <T> put(key: String, value: T?, transformer: Transformer<T>)
    fun <T> get(key: String, transformer: Transformer<T>): T?
    fun remove(key: String)
    fun clear()
    fun keys(): Iterable<String>

    fun transaction(block: () -> Unit) {
        block()
    }
}
