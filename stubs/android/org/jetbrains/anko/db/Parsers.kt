// Stand-in for Anko SQLite (anko-sqlite): the members this app calls.
package org.jetbrains.anko.db

/** Turns one row, given as its column values in order, into a value. */
interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Reads a row of one integer column. */
object IntParser : RowParser<Int> {
    override fun parseRow(columns: Array<Any?>): Int {
        val value = singleColumn(columns)
        return (value as? Number)?.toInt()
            ?: throw IllegalStateException("Expected an integer column, got ${value?.javaClass?.name}")
    }
}

/** Reads a row of one blob column. */
object BlobParser : RowParser<ByteArray> {
    override fun parseRow(columns: Array<Any?>): ByteArray {
        val value = singleColumn(columns)
        return value as? ByteArray
            ?: throw IllegalStateException("Expected a blob column, got ${value?.javaClass?.name}")
    }
}

private fun singleColumn(columns: Array<Any?>): Any? {
    check(columns.size == 1) { "Expected a row of one column, got ${columns.size}" }
    return columns[0]
}
