/*
 * Persists Java-serialized objects in the bus_objects SQLite table, one blob per bucket, layer and
 * name, with a null layer stored as the text NONE. BaseStore calls load on a cache miss, save
 * during flush and deleteRows on clear; each call runs inside connection.use to get the database.
 */
package com.ll100.leaf.base

import org.jetbrains.anko.db.BlobParser
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ObjectDatabase(private val connection: ManagedSQLiteOpenHelper) {
  /**
   * With a null layerId only the bucket's own NONE rows are deleted; rows of its layers remain.
   */
  fun deleteRows(bucketId: String, layerId: String?) {
    connection.use {
      if (layerId != null) {
        delete("bus_objects", "bucket = {bucket} AND layer = {layer}", "bucket" to bucketId, "layer" to layerId)
      } else {
        // rows without a layer are stored under the layer "NONE"
        delete("bus_objects", "bucket = {bucket} AND layer = {layer}", "bucket" to bucketId, "layer" to "NONE")
      }
    }
  }

  /**
   * ObjectOutputStream needs entity to be Serializable, or writeObject throws
   * NotSerializableException.
   */
  fun <T> serialize(entity: T): ByteArray {
    val out = ByteArrayOutputStream()
    val objOut = ObjectOutputStream(out)
    objOut.writeObject(entity)
    objOut.close()
    return out.toByteArray()
  }

  fun <T> deserialize(bytes: ByteArray): T {
    val objIn = ObjectInputStream(ByteArrayInputStream(bytes))
    val entity = objIn.readObject()
    objIn.close()
    // The cast is unchecked, so a blob of another type surfaces as ClassCastException where the
    // caller uses the result.
    return entity as T
  }

  fun <T> load(bucketId: String, layerId: String?, name: String): T? {
    return connection.use {
      // parseOpt yields null when no row matches, so a missing name returns null.
      val bytes = select("bus_objects")
        .where("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
        .column("blob")
        .limit(count = 1)
        .parseOpt(BlobParser)
      bytes?.let { deserialize<T>(it) }
    }
  }

  fun save(bucketId: String, layerId: String?, name: String, entity: Any) {
    val serialized = serialize(entity)
    connection.use {
      // Count-then-write acts as an upsert: with no matching row the blob is inserted, otherwise
      // it is updated in place. Example: flushing name "user" twice in bucket b gives one insert,
      // then one update.
      val count = select("bus_objects")
        .column("COUNT(1)")
        .where("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
        .parseSingle(IntParser)
      if (count == 0) {
        val columns = arrayOf(
          "bucket" to bucketId,
          "layer" to (layerId ?: "NONE"),
          "name" to name,
          "blob" to serialized
        )
        insert("bus_objects", *columns)
      } else {
        update("bus_objects", "blob" to serialized)
          .where("bucket = {bucket} AND name = {name} AND layer = {layer}", "bucket" to bucketId, "name" to name, "layer" to (layerId ?: "NONE"))
          .exec()
      }
    }
  }

  /**
   * Removes the rows of every bucket and layer.
   */
  fun deleteAll() {
    connection.use {
      delete("bus_objects")
    }
  }
}
