package com.fenritia.cloudsleep.mixsquare.data

import com.fenritia.cloudsleep.mixsquare.domain.FeedSnapshot

/** 접근 순서 기준 LRU 맵: 최대 12개의 스냅숏만 유지한다. */
class SnapshotLruMap(
    private val outer: MixSquareFeedCache,
    initialCapacity: Int
) : LinkedHashMap<FeedSnapshotKey, FeedSnapshot>(initialCapacity, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<FeedSnapshotKey, FeedSnapshot>
    ): Boolean {
        // Runs after each insert, so the least recently accessed entry is dropped once size
        // reaches 13.
        return size > 12
    }
}
