// Stand-in for Anko SQLite (anko-sqlite): the members this app calls.
package org.jetbrains.anko.db

import android.database.sqlite.SQLiteDatabase

/** A column type as written in a CREATE TABLE statement. */
interface SqlType {
    val name: String
}

private class NamedSqlType(override val name: String) : SqlType

val TEXT: SqlType = NamedSqlType("TEXT")
val BLOB: SqlType = NamedSqlType("BLOB")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    // Anko's createTable has no such check, so an empty column list reaches SQLite as it is; this
    // stub throws IllegalArgumentException before any SQL is built.
    require(columns.isNotEmpty()) { "A table needs at least one column" }
    val sql = buildString {
        append("CREATE TABLE ")
        if (ifNotExists) append("IF NOT EXISTS ")
        append(quoteIdentifier(tableName))
        // Column names are double-quoted too; Anko writes column names as given and
        // backtick-quotes only the table name.
        append(columns.joinToString(", ", " (", ")") { (column, type) -> quoteIdentifier(column) + " " + type.name })
    }
    execSQL(sql)
}

fun SQLiteDatabase.createIndex(
    indexName: String,
    tableName: String,
    unique: Boolean = false,
    ifNotExists: Boolean = false,
    vararg columns: String
) {
    require(columns.isNotEmpty()) { "An index needs at least one column" }
    val sql = buildString {
        append("CREATE ")
        if (unique) append("UNIQUE ")
        append("INDEX ")
        if (ifNotExists) append("IF NOT EXISTS ")
        append(quoteIdentifier(indexName))
        append(" ON ")
        append(quoteIdentifier(tableName))
        append(columns.joinToString(", ", " (", ")") { quoteIdentifier(it) })
    }
    execSQL(sql)
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    val sql = "DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + quoteIdentifier(tableName)
    execSQL(sql)
}

/** Table, index and column names are quoted; values never go into SQL text. */
internal fun quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""
