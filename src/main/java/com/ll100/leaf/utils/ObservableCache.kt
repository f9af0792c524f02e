/*
 * Caches values produced by Rx actions under string keys. An in-memory BoundedLinkedHashMap is
 * mirrored into a Storage preference as a list of CacheEntry records. fetch either serves a stored
 * entry or runs the action, and every item the action emits is written back through put2. Entries
 * older than maxAgeDays are refreshed, with the old value used if the refresh fails. Reads go to
 * the persisted list, while writes first fill the map lazily through loadEntries.
 */
package com.ll100.leaf.utils

import com.google.gson.reflect.TypeToken

import lib.common.storage.Preference
import lib.common.storage.Storage

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.lang.reflect.Type
import java.util.LinkedList

import org.joda.time.DateTime
import org.joda.time.Days

/**
 * rawType is the element type used to build LinkedList<CacheEntry<rawType>> for Gson.
 */
class ObservableCache<T : Any>(storage: Storage, key: String, rawType: Type, maxAgeDays: Int) {
  var defaultAction: (() -> Observable<T>)? = null
  /**
   * Stays null until loadEntries builds it with capacity.
   */
  var cacheMap: BoundedLinkedHashMap<T>? = null

  private var capacity = 5
  /**
   * Replaced by the constructor argument in init.
   */
  private var maxAgeDays = 3
  private val storage: Storage

  val entryStorage: Preference<LinkedList<CacheEntry<T>>>

  constructor(storage: Storage, key: String, token: TypeToken<T>, maxAgeDays: Int): this(storage, key, token.rawType, maxAgeDays)

  init {
    this.storage = storage
    // The generic types are assembled by hand because type erasure hides T at runtime.
    val entryType = ParameterizedTypeImpl(CacheEntry::class.java, rawType)
    val linkedListType = ParameterizedTypeImpl(LinkedList::class.java, entryType)

    this.entryStorage = storage.preference(key, GsonConverter(linkedListType))
    this.maxAgeDays = maxAgeDays
  }

  private fun loadEntries() {
    synchronized(this) {
      // The check sits inside the lock, so concurrent first callers build and fill the map only
      // once, in stored list order.
      if (cacheMap == null) {
        cacheMap = BoundedLinkedHashMap(capacity)
        entryStorage.get()?.forEach {
          cacheMap!![it.key] = it.value
        }
      }
    }
  }

  fun clear() {
    loadEntries()
    // Clears both memory and storage. The !! holds because loadEntries has just set the map.
    cacheMap!!.clear()
    entryStorage.set(LinkedList<CacheEntry<T>>())
  }

  fun fetch(useCache: Boolean, key: String = "DEFAULT", action: (() -> Observable<T>)? = null): Observable<T> {
    return if (useCache) {
      getCached(key, action)
    } else {
      fetchRemote(key, action)
    }
  }

  fun findEntry(key: String): CacheEntry<T>? {
    // Reads from persisted storage, not cacheMap, so it reflects the state after the last put2
    // write.
    return entryStorage.get()?.firstOrNull { it.key == key }
  }

  fun getValue(key: String): T? {
    return entryStorage.get()?.firstOrNull { it.key == key }?.value
  }

  fun getDefault(): Observable<T> {
    return getCached("DEFAULT", null)
  }

  fun getCached(key: String, action: (() -> Observable<T>)?): Observable<T> {
    val entry = findEntry(key)
    val value = entry?.value
    return if (entry != null && value != null) {
      // Age is counted in whole days. With maxAgeDays 3, an entry 4 days old is refreshed (4 > 3),
      // while one exactly 3 days old is served as is.
      val duration = Days.daysBetween(DateTime(entry.getTimestamp()), DateTime.now())
      if (duration.days > maxAgeDays) {
        // Stale entry: refresh, but fall back to the cached value if the request fails
        fetchRemote(key, action).onErrorResumeNext(FallbackOnError(value))
      } else {
        Observable.just(value)
      }
    } else {
      // When there is no entry or its value is null, the action always runs.
      fetchRemote(key, action)
    }
  }

  fun put2(key: String, value: T) {
    loadEntries()
    synchronized(this) { cacheMap!![key] = value }

    storage.transaction {
      // The snapshot is taken under the same lock, so the persisted list matches one consistent
      // map state.
      val entries = synchronized(this@ObservableCache) { cacheMap!!.map { (key, value) ->
        CacheEntry(key.toString(), value)
      } }

      LinkedList<CacheEntry<T>>().also {
        it.addAll(entries)
      }.also {
        entryStorage.set(it) }
    }
  }

  fun fetchDefault(): Observable<T> {
    return fetchRemote("DEFAULT", null)
  }

  fun fetchRemote(key: String, action: (() -> Observable<T>)?): Observable<T> {
    // With no action passed, defaultAction must already be set, or !! throws NullPointerException.
    val targetAction = action ?: defaultAction!!
    // Each emitted item is cached before it reaches the subscriber. Errors are passed through and
    // nothing is cached for them.
    return targetAction().doOnNext(Consumer {
      put2(key, it)
    })
  }

}
