// Stand-in for the host IDE's multi-map: a key maps to a collection of values.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keys hold copy-on-write lists; a key's emptied list is dropped.
 */
class MultiMap<K : Any, V> private constructor(private val map: MutableMap<K, MutableCollection<V>>) {
  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun putValue(key: K, value: V) {
    map.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    var removed = false
    map.computeIfPresent(key) { _, values -> removed = values.remove(value); values.ifEmpty { null } }
    return removed
  }

  companion object {
    @JvmStatic
    fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap(ConcurrentHashMap())
  }
}
