/*
 * Access-ordered map that drops its least recently used selection beyond twelve entries.
 */
package com.fenritia.cloudsleep.main.mix

internal class StateMap(initialCapacity: Int) : LinkedHashMap<DiscoverySelection, Any>(initialCapacity, 0.75f, true) {
    override fun removeEldestEntry(eldest: Map.Entry<DiscoverySelection, Any>): Boolean = size > 12
}
