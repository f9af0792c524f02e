/*
 * Keeps one in-memory Bucket per id on top of the shared ObjectDatabase. Ids are read from an
 * Intent or an argument Bundle. A missing id is replaced by a random UUID written back into that
 * Intent or Bundle, so reading the same object again returns the same bucket and layer.
 */
package com.ll100.leaf.base

import android.content.Intent
import android.os.Bundle
import java.util.HashMap
import java.util.UUID

/**
 * Registry of [Bucket]s keyed by id, backed by an [ObjectDatabase].
 * Bucket and layer ids are carried in intent extras and fragment arguments.
 */
class BucketRegistry(private val database: ObjectDatabase) {
  /**
   * Lives only in memory and is not synchronized.
   */
  private val buckets: MutableMap<String, Bucket> = HashMap()

  companion object KEYS {
    val bucketKey = "bucketKey"
    val layerKey = "layerKey"
  }

  /**
   * Created lazily, so repeated calls with one id return the same instance.
   */
  fun getBucket(bucketId: String): Bucket {
    var bucket = buckets[bucketId]
    if (bucket != null) return bucket

    bucket = Bucket(database, bucketId)
    buckets[bucketId] = bucket
    return bucket
  }

  /**
   * Each call creates a new layer through createLayer.
   */
  fun getLayer(bucketId: String): Layer {
    return getBucket(bucketId).createLayer()
  }

  fun createBucket(): Bucket {
    val bucketId = UUID.randomUUID().toString()
    val bucket = Bucket(database, bucketId)
    buckets[bucketId] = bucket
    return bucket
  }

  fun bucketFromIntent(intent: Intent): Bucket {
    val bucketKey = KEYS.bucketKey
    // Writing the new id back lets a later call with this same intent reuse the bucket.
    var bucketId = intent.getStringExtra(bucketKey)
    if (bucketId == null) {
      bucketId = UUID.randomUUID().toString()
      intent.putExtra(bucketKey, bucketId)
    }
    return getBucket(bucketId)
  }

  fun layerFromArguments(arguments: Bundle): Layer {
    var bucketId = arguments.getString(KEYS.bucketKey)
    if (bucketId == null) {
      bucketId = UUID.randomUUID().toString()
      arguments.putString(KEYS.bucketKey, bucketId)
    }
    val bucket = getBucket(bucketId)

    // Same write-back rule as the bucket id, applied to the layer key.
    var layerId = arguments.getString(KEYS.layerKey)
    if (layerId == null) {
      layerId = UUID.randomUUID().toString()
      arguments.putString(KEYS.layerKey, layerId)
    }
    return bucket.getLayer(layerId)
  }

  fun saveLayer(layer: Layer) {
    val bucket = getBucket(layer.bucketId)
    bucket.removeLayer(layer)
  }

  fun removeBucket(bucket: Bucket) {
    // Drops the bucket from the cache and clears its contents.
    buckets.remove(bucket.bucketId)
    bucket.clear()
  }

  /**
   * Deletes everything stored in the database.
   */
  fun clearAll() {
    database.deleteAll()
  }
}
