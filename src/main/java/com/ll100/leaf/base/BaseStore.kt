/*
 * Keeps named Serializable values in memory for one bucket and an optional layer, reading through
 * to ObjectDatabase on a miss and writing them back only when flush is called.
 */
package com.ll100.leaf.base

import com.ll100.leaf.model.BaseModel
import java.io.Serializable

open class BaseStore(val database: ObjectDatabase, val bucketId: String, val layerId: String?) {
  private val values = HashMap<String, Serializable>()

  fun put(name: String, obj: Any) {
    // A value that is not Serializable throws ClassCastException here.
    values[name] = obj as Serializable
  }

  fun save(name: String, entity: BaseModel) {
    put(name, entity)
  }

  operator fun <T> get(name: String): T? {
    return getOrLoad(name)
  }

  fun <T> getOrLoad(name: String): T? {
    // A value loaded on a miss is returned but not kept in values.
    return if (values[name] == null) {
      database.load(bucketId, layerId, name)
    } else {
      values[name] as T
    }
  }

  open fun clear() {
    values.clear()
    database.deleteRows(bucketId, layerId)
  }

  fun flush() {
    for ((name, entry) in values) {
      database.save(bucketId, layerId, name, entry)
    }
  }
}
