/*
 * Store scoped to one bucket and layer; toPairs yields the BucketRegistry keys naming both ids.
 */
package com.ll100.leaf.base

class Layer(database: ObjectDatabase, bucketId: String, layerId: String): BaseStore(database, bucketId, layerId) {
  fun toPairs(): Array<Pair<String, String>> {
    return arrayOf(
      BucketRegistry.bucketKey to bucketId,
      BucketRegistry.layerKey to layerId!!
    )
  }
}
