/*
 * Immutable snapshot of one mixed track; updates replace it through copy instead of changing it in
 * place.
 */
package com.fenritia.cloudsleep.player

data class MixedTrack(
    val trackId: String,
    val assetPath: String,
    val volume: Float = 1.0f,
    val isLooping: Boolean = true,
    val state: PlaybackState = PlaybackState.IDLE,
    val position: Long = 0,
    val duration: Long = 0
)
