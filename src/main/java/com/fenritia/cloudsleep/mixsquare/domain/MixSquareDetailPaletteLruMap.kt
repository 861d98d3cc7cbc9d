/*
 * Because the map is built with access order on, each get or put moves that key to the newest end.
 */
package com.fenritia.cloudsleep.mixsquare.domain

/**
 * 詳情調色盤 LRU（依存取順序），上限與外層 [MixSquareDetailPaletteCache.maxKeys] 對齊。
 */
internal class MixSquareDetailPaletteLruMap(
    initialCapacity: Int,
    private val outer: MixSquareDetailPaletteCache,
) : LinkedHashMap<String, MixSquareDetailPalette>(initialCapacity, 0.75f, true) {
    /**
     * Runs after each put and rereads maxKeys each time, so with maxKeys 2 a third key evicts the
     * least recently used one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MixSquareDetailPalette>): Boolean =
        size > outer.maxKeys
}
