// Stand-in for Anko SQLite (anko-sqlite): the members this app calls.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteProgram

/** Inserts one row; returns its row id, or -1 when the insert failed. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    require(values.isNotEmpty()) { "An insert needs at least one value" }
    val sql = "INSERT INTO " + quoteIdentifier(tableName) +
        values.joinToString(", ", " (", ")") { quoteIdentifier(it.first) } +
        values.joinToString(", ", " VALUES (", ")") { "?" }
    val statement = compileStatement(sql)
    try {
        values.forEachIndexed { i, (_, value) -> statement.bindValue(i + 1, value) }
        // A failing insert, such as one that breaks a unique index, throws an SQLException out of
        // executeInsert in this stub, whereas Anko's insert goes through SQLiteDatabase.insert,
        // which catches the SQLException and returns -1.
        return statement.executeInsert()
    } finally {
        statement.close()
    }
}

/**
 * Deletes the rows matching [whereClause], in which each `{name}` stands for the value paired
 * with that name in [args]; an empty clause deletes every row. Returns the number deleted.
 */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val where = WhereClause.parse(whereClause, args)
    val sql = "DELETE FROM " + quoteIdentifier(tableName) + where.sqlSuffix()
    val statement = compileStatement(sql)
    try {
        where.values.forEachIndexed { i, value -> statement.bindValue(i + 1, value) }
        return statement.executeUpdateDelete()
    } finally {
        statement.close()
    }
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

class UpdateQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var where = WhereClause.NONE

    fun where(whereClause: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = WhereClause.parse(whereClause, args)
        return this
    }

    /** Runs the update; returns the number of rows changed. */
    fun exec(): Int {
        require(values.isNotEmpty()) { "An update needs at least one value" }
        val sql = "UPDATE " + quoteIdentifier(tableName) +
            values.joinToString(", ", " SET ") { quoteIdentifier(it.first) + " = ?" } +
            where.sqlSuffix()
        val statement = db.compileStatement(sql)
        try {
            var index = 1
            for ((_, value) in values) {
                statement.bindValue(index++, value)
            }
            for (value in where.values) {
                statement.bindValue(index++, value)
            }
            return statement.executeUpdateDelete()
        } finally {
            statement.close()
        }
    }
}

class SelectQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String
) {
    private val columns = ArrayList<String>()
    private var where = WhereClause.NONE
    private var limit: Int? = null

    /** Adds a selected column; the text is used as written, so `COUNT(1)` works too. */
    fun column(name: String): SelectQueryBuilder {
        columns.add(name)
        return this
    }

    fun where(whereClause: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        where = WhereClause.parse(whereClause, args)
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count
        return this
    }

    internal fun query(): Cursor {
        val sql = buildString {
            append("SELECT ")
            append(if (columns.isEmpty()) "*" else columns.joinToString(", "))
            append(" FROM ")
            append(quoteIdentifier(tableName))
            append(where.sqlSuffix())
            limit?.let { append(" LIMIT ").append(it) }
        }
        val args = where.values
        val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
            args.forEachIndexed { i, value -> query.bindValue(i + 1, value) }
            SQLiteCursor(driver, editTable, query)
        }
        return db.rawQueryWithFactory(factory, sql, null, null)
    }
}

/** The single row the query yields, read by [parser]; any other row count is an error. */
fun <T : Any> SelectQueryBuilder.parseSingle(parser: RowParser<T>): T {
    query().use { cursor ->
        if (cursor.count != 1) {
            throw SQLiteException("parseSingle expects exactly one row, the query gave ${cursor.count}")
        }
        cursor.moveToFirst()
        return parser.parseRow(readRow(cursor))
    }
}

/** The first row the query yields, read by [parser], or null when it yields none. */
fun <T : Any> SelectQueryBuilder.parseOpt(parser: RowParser<T>): T? {
    query().use { cursor ->
        if (!cursor.moveToFirst()) return null
        return parser.parseRow(readRow(cursor))
    }
}

private fun readRow(cursor: Cursor): Array<Any?> = Array(cursor.columnCount) { i ->
    when (cursor.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
        else -> cursor.getString(i)
    }
}

/** Binds a value as an SQL parameter, by its type. */
internal fun SQLiteProgram.bindValue(index: Int, value: Any?) {
    // For insert and update, a value of no listed type is bound as its toString text here, whereas
    // Anko puts those values into ContentValues and throws IllegalArgumentException for an
    // unsupported type.
    when (value) {
        null -> bindNull(index)
        is ByteArray -> bindBlob(index, value)
        is Boolean -> bindLong(index, if (value) 1L else 0L)
        is Byte -> bindLong(index, value.toLong())
        is Short -> bindLong(index, value.toLong())
        is Int -> bindLong(index, value.toLong())
        is Long -> bindLong(index, value)
        is Float -> bindDouble(index, value.toDouble())
        is Double -> bindDouble(index, value)
        else -> bindString(index, value.toString())
    }
}

/** A where clause with its `{name}` placeholders turned into `?` and the values in order. */
internal class WhereClause private constructor(private val sql: String, val values: List<Any?>) {

    fun sqlSuffix(): String = if (sql.isBlank()) "" else " WHERE $sql"

    companion object {
        val NONE = WhereClause("", emptyList())

        private val placeholder = Regex("\\{([^{}]+)\\}")

        fun parse(clause: String, args: Array<out Pair<String, Any?>>): WhereClause {
            if (clause.isBlank()) {
                return NONE
            }
            val byName = args.toMap()
            val values = ArrayList<Any?>()
            val sql = placeholder.replace(clause) { match ->
                val name = match.groupValues[1]
                if (!byName.containsKey(name)) {
                    throw IllegalStateException("No value given for the placeholder {$name}")
                }
                values.add(byName[name])
                "?"
            }
            return WhereClause(sql, values)
        }
    }
}
