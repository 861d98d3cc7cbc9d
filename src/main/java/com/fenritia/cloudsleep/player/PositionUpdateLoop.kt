/*
 * Polls every 100 ms and publishes the position to positionFlow and listeners only while playing.
 * It ends only when its coroutine is cancelled, because delay then throws.
 */
package com.fenritia.cloudsleep.player

internal class PositionUpdateLoop(
    private val player: ExoPlayerAudioPlayer
) {
    suspend fun run() {
        while (true) {
            player.player?.let { exo ->
                if (exo.isPlaying) {
                    val position = exo.currentPosition
                    player.positionFlow.value = position
                    player.listeners.forEach { it.onPositionChanged(exo.currentPosition) }
                }
            }
            kotlinx.coroutines.delay(100)
        }
    }
}
