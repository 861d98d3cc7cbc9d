package com.fenritia.cloudsleep.main.scene

/**
 * Numbers the requests of a screen: each new request takes [next], and an answer is applied only
 * while its number [isCurrent], so the answer of an older request that comes late is dropped.
 */
class GenerationCounter {

    @Volatile
    var value: Long = 0L

    @Synchronized
    fun next(): Long = ++value

    fun isCurrent(generation: Long): Boolean = generation == value
}
