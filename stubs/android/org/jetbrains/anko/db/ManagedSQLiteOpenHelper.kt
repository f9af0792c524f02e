// Stand-in for Anko SQLite (anko-sqlite): the members this app calls.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An open helper whose [use] blocks run one at a time on the helper's writable database, so a
 * read-then-write inside one block is not interleaved with another block.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private val lock = Any()

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        synchronized(lock) {
            return writableDatabase.f()
        }
    }
}
