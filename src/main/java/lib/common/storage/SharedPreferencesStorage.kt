package lib.common.storage

import android.content.SharedPreferences

/**
 * This is a Storage implementation which is backed by SharedPreferences.
 *
 * This will use a Transformer for saving and reading values.
 */
class SharedPreferencesStorage(private val sharedPreferences: SharedPreferences) : Storage {
    override fun <T> preference(key: String, transformer: Transformer<T>): Preference<T> = Preference<T>(key, this, transformer)

    /**
     * Values are stored as strings, and only through the transformer.
     */
    override fun <T> put(key: String, value: T?, transformer: Transformer<T>) {
        writeString(key, transformer.serialize(value))
    }

    override fun <T> get(key: String, transformer: Transformer<T>): T? {
        return transformer.deserialize(readString(key))
    }

    /**
     * Read a stored value.
     *
     * @param key The key with which the value was saved.
     * @return The value, or null.
     */
    fun readString(key: String): String? {
        // This throws if the key holds a non-string value.
        return sharedPreferences.getString(key, null)
    }

    /**
     * Save a value.
     *
     * @param key   The key with which you can retrieve the value.
     * @param value The value to be saved.
     */
    fun writeString(key: String, value: String?) {
        // commit() writes synchronously and blocks until it is done. Putting a null string removes
        // the key.
        sharedPreferences.edit().putString(key, value).commit()
    }

    override fun remove(key: String) {
        sharedPreferences.edit().remove(key).commit()
    }

    override fun clear() {
        sharedPreferences.edit().clear().commit()
    }

    override fun keys(): Iterable<String> {
        // Lists every key in the file, not only those written through this class.
        return sharedPreferences.all.keys
    }

    override fun transaction(block: () -> Unit) = block()
}
