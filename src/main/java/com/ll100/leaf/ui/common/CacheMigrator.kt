/*
 * Runs ordered one-time upgrades on the app's shared preferences and cache directory, recording
 * the last applied step under a version key. Steps live in an insertion-ordered map whose keys are
 * compared as plain strings. initializeVersion must seed the key first. It infers a starting point
 * from legacy preference keys, or marks a fresh install as fully migrated. needsMigration compares
 * the recorded key with the newest one. migrate then runs each later step and saves that step's
 * key as soon as it emits.
 */
package com.ll100.leaf.ui.common

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.base.AccountSession
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import org.json.JSONObject

class CacheMigrator(private val leafClient: ApiClient, val session: AccountSession) {

    /**
     * Entries must be added in ascending string order, because the last entry is treated as newest
     * and pending steps are chosen with string comparison.
     */
    private val versions: LinkedHashMap<String, (Context) -> Observable<String>> = LinkedHashMap<String, (Context) -> Observable<String>>().apply {
        this["20161125-1"] = ::migrateUserCache

        this["20170512-1"] = ::clearAudioCache

        this["20190815-1"] = ::clearSubjectCache

        this["20191203-1"] = ::initUuid

        // refreshAccount takes no context, so it is wrapped to fit the map's function type.
        this["20200601-1"] = { refreshAccount() }
    }

    private val versionKey: String = "migration_version"

    fun initializeVersion(context: Context) {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        if (!sharedPreferences.contains(versionKey)) {
            // With the legacy user key present, the seed sorts below every entry, so all five
            // steps run; with only cache.account present, only the uuid and account-refresh steps
            // run.
            if (sharedPreferences.contains("cache.user")) {
                saveVersion("20161001-1", sharedPreferences);
            } else if (sharedPreferences.contains("cache.account")) {
                saveVersion("20190815-1", sharedPreferences)
            } else {
                // A fresh install is marked at the newest key, so needsMigration returns false.
                saveVersion(versions.entries.last().key, sharedPreferences)
            }

        }
    }

    fun needsMigration(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        val lastMigrationKey = getMigrationVersion(sharedPreferences) ?: return false // no version recorded, nothing to migrate

        return (lastMigrationKey < versions.entries.last().key)
    }

    fun migrate(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        val lastMigrationKey = getMigrationVersion(sharedPreferences)

        // A step that errors emits nothing, so its key is not saved; the stream ends there and
        // that step is retried on the next run.
        return Observable.fromIterable(versions.entries)
            .filter(MigrationKeyFilter(lastMigrationKey))
            .flatMap { entry ->
                entry.value.invoke(context)
                    .doOnNext { saveVersion(entry.key, sharedPreferences) }
            }
    }

    fun migrateUserCache(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        val raw = sharedPreferences.getString("cache.user", null) ?: return Observable.just("OK");

        // The account is parsed from the same raw text, so it starts as a copy of every old user
        // field, with the user nested under "user".
        val user = JSONObject(raw)
        val clientToken = user.getString("client_token")
        if (clientToken.isNotBlank()) {
            user.put("usercode", clientToken)
        }

        val account = JSONObject(raw)
        account.put("user", user)
        // Students also get student_extra; member_expired is set to false only when an expiry
        // value is present.
        if (user["type"] == "Student") {
            val studentExtra = JSONObject()
            studentExtra.put("unfinished_homeworks_count", user.getInt("unfinished_homeworks_count"))
            val memberExpiredOn = user.getString("member_expired_on")
            studentExtra.put("member_expired_on", memberExpiredOn)
            if (memberExpiredOn.isNotBlank()) {
                studentExtra.put("member_expired", false)
            }

            account.put("student_extra", studentExtra)
        }

        val editor = sharedPreferences.edit()
        editor.putString("cache.account", account.toString())
        // The old key is removed in the same edit that writes the new account, and apply writes
        // asynchronously.
        editor.remove("cache.user")
        editor.apply()
        return Observable.just("OK")
    }

    fun clearAudioCache(context: Context): Observable<String> {
        val appContext = context.applicationContext
        val mp3Files = appContext.cacheDir.listFiles()
        for(file in mp3Files) {
            // Matches by suffix alone, without a dot, across the whole app cache directory.
            if (file.name.endsWith("mp3") || file.name.endsWith("pcm") || file.name.endsWith("m4a")) {
                file.delete()
            }
        }

        return Observable.just("OK")
    }

    fun clearSubjectCache(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove("cache.subjects")
        editor.apply()
        return Observable.just("OK")
    }

    fun refreshAccount(): Observable<String> {
        // With no stored account there is nothing to refresh, so the network call is skipped.
        if (session.accountStore.get() == null) return Observable.just("OK")

        // A failed request errors the returned Observable, which ends migrate before this step's
        // key is saved.
        return leafClient.execute(AccountRequest().apply { setAccountPath() })
            .map {
                session.accountStore.set(it)
                "OK"
            }
    }

    fun initUuid(context: Context): Observable<String> {
        val sharedPreferences = context.getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)
        // An existing uuid is kept unchanged.
        if (sharedPreferences.getString("uuid", null) != null) { return Observable.just("OK") }

        var uuid: String = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Blank values and one specific constant are turned into an empty string, which is then
        // not stored.
        uuid = if (!uuid.isNullOrBlank() && (uuid != "9774d56d682e549c")) uuid else ""

        if (uuid.isNotBlank()) {
            val editor = sharedPreferences.edit()
            editor.putString("uuid", uuid)
            editor.apply()
        }

        return Observable.just("OK")
    }

    fun saveVersion(lastMigrationKey: String, preferences: SharedPreferences) {
        val editor = preferences.edit()
        editor.putString(versionKey, lastMigrationKey)
        editor.apply()
    }

    fun getMigrationVersion(preferences: SharedPreferences): String? {
        return preferences.getString(versionKey, null)
    }

    private class MigrationKeyFilter(val lastKey: String?) : Predicate<MutableMap.MutableEntry<String, (Context) -> Observable<String>>> {
        override fun test(it: MutableMap.MutableEntry<String, (Context) -> Observable<String>>): Boolean {
            // Strictly greater, so the recorded step itself is not run again.
            return it.key > lastKey!!
        }
    }
}
