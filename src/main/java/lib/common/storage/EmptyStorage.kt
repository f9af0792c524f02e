/*
 * Storage that ignores writes, always reads null and has no keys; transaction never runs its
 * block, so any work inside it is skipped.
 */
package lib.common.storage

import java.util.LinkedList

class EmptyStorage : Storage {
    override fun <T> preference(key: String, transformer: Transformer<T>): Preference<T> = Preference<T>(key, this, transformer)
    override fun <T> put(key: String, value: T?, transformer: Transformer<T>) {
    }

    override fun <T> get(key: String, transformer: Transformer<T>): T? = null

    override fun remove(key: String) {
    }

    override fun clear() {
    }

    override fun keys(): Iterable<String> = LinkedList()

    override fun transaction(block: () -> Unit) {
    }
}
