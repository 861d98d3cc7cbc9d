/*
 * Pairs an audio id with a mutable volume kept as text.
 */
package com.fenritia.cloudsleep.models

data class AudioMapping(
    val audioId: Int,
    var volume: String
)
