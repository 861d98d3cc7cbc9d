/*
 * Runs as the pendingJob launched by FadeOutLauncher. It only changes ExoPlayer's volume and
 * volumeFlow and leaves the stored player.volume as it is, so a later fade-in ramps back to that
 * level.
 */
package com.fenritia.cloudsleep.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FadeOutRamp(
    private val player: ExoPlayerAudioPlayer,
    private val duration: Long
) {
    // Linear ramp from the player's current volume down to silence, then pauses playback.
    suspend fun run(scope: CoroutineScope) {
        val targetVolume = 0f
        val startVolume = player.player?.volume ?: 0f
        val startTime = System.currentTimeMillis()

        while (scope.coroutineContext[Job]?.isActive ?: true) {
            val elapsed = System.currentTimeMillis() - startTime
            // With a start of 0.6, duration 1000 and 250 ms elapsed, progress is 0.25, which gives
            // a volume of 0.45.
            val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
            val currentVolume = (targetVolume - startVolume) * progress + startVolume

            player.player?.setVolume(currentVolume)
            player.volumeFlow.value = currentVolume
            player.listeners.forEach { it.onVolumeChanged(currentVolume) }

            // The pause happens only once progress reaches 1. A cancelled fade leaves the sound
            // playing at its partial volume.
            if (progress >= 1.0f) {
                player.pause()
                break
            }
            kotlinx.coroutines.delay(16)
        }
    }
}
