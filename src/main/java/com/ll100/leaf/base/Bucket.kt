/*
 * Top-level store for a bucket (layer null) that also owns child Layers keyed by id; clearing it
 * drops the layer map, then clears its own values and rows.
 */
package com.ll100.leaf.base

import java.util.UUID

class Bucket(database: ObjectDatabase, bucketId: String): BaseStore(database, bucketId, null) {
  private val layers: HashMap<String, Layer> = HashMap()

  fun removeLayer(layer: Layer) {
    layers.remove(layer.layerId)
    // Clearing the layer also deletes that layer's persisted rows.
    layer.clear()
  }

  fun getLayer(layerId: String) =
    layers[layerId] ?: Layer(database, bucketId, layerId).also { layers[layerId] = it }

  fun createLayer(): Layer {
    // A random UUID gives each created layer a new id.
    val layerId = UUID.randomUUID().toString()
    return Layer(database, bucketId, layerId).also {
      layers[layerId] = it
    }
  }

  override fun clear() {
    layers.clear()
    super.clear()
  }

  fun toPairs() = arrayOf(
    BucketRegistry.bucketKey to bucketId
  )
}
