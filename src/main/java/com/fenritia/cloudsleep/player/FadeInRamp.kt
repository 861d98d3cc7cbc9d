/*
 * Runs inside the job that FadeInLauncher stores as pendingJob, so cancelling that job ends the
 * ramp at its next check or delay.
 */
package com.fenritia.cloudsleep.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FadeInRamp(
    private val player: ExoPlayerAudioPlayer,
    private val duration: Long
) {
    // Linear ramp from the player's current volume up to the stored target volume, about one step per frame.
    suspend fun run(scope: CoroutineScope) {
        // The ramp starts from ExoPlayer's own volume, or 0 when there is no player.
        val startVolume = player.player?.volume ?: 0f
        val targetVolume = player.volume
        val startTime = System.currentTimeMillis()

        while (scope.coroutineContext[Job]?.isActive ?: true) {
            val elapsed = System.currentTimeMillis() - startTime
            // With duration 2000 and 500 ms elapsed, progress is 0.25, so a ramp from 0 to 0.8
            // gives 0.2. The clamp makes late frames land exactly on the target.
            val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
            val currentVolume = (targetVolume - startVolume) * progress + startVolume

            player.player?.setVolume(currentVolume)
            player.volumeFlow.value = currentVolume
            player.listeners.forEach { it.onVolumeChanged(currentVolume) }

            // The check comes after the value is pushed, so the exact target is applied before the
            // loop exits.
            if (progress >= 1.0f) break
            kotlinx.coroutines.delay(16)
        }
    }
}
