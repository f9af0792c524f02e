package lib.common.storage

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session keeps its account and caches in SharedPreferences behind a "cache." prefix. */
@RunWith(RobolectricTestRunner::class)
class PrefixedStorageTest {
    private val text = object : Transformer<String> {
        override fun serialize(value: String?): String? = value
        override fun deserialize(value: String?): String? = value
    }

    @Test
    fun prefixedPreferenceIsStoredUnderItsPrefixAndListedWithout() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        val root = SharedPreferencesStorage(prefs)
        val cache = PrefixedStorage(root, "cache.")
        root.put("account", "alice", text)

        cache.preference("grades", text).set("7,8")

        assertEquals("7,8", prefs.getString("cache.grades", null))
        assertEquals(listOf("grades"), cache.keys().toList())
        cache.preference("grades", text).set(null)
        assertNull(prefs.getString("cache.grades", null))
        assertEquals("alice", root.get("account", text))
    }
}
