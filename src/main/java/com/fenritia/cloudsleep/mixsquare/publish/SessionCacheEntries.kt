package com.fenritia.cloudsleep.mixsquare.publish

/**
 * Access-ordered because of the third constructor argument, so reads also count as recent use for
 * eviction.
 */
internal class SessionCacheEntries(
  private val owner: MixSquarePublishCatalogSessionCache,
  initialCapacity: Int,
) : LinkedHashMap<String, MixSquarePublishCatalogEntry>(initialCapacity, 0.75f, true) {
  // Keeps at most four entries, dropping the least recently used one
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MixSquarePublishCatalogEntry>): Boolean {
    return size > 4
  }
}
