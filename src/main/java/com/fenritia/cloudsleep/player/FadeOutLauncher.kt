/*
 * Cancels any running fade and then pauses at once when the duration is zero or negative.
 * Otherwise it launches a FadeOutRamp and keeps its job in pendingJob so that it can be cancelled.
 */
package com.fenritia.cloudsleep.player

import kotlinx.coroutines.launch

internal class FadeOutLauncher(
    private val player: ExoPlayerAudioPlayer,
    private val duration: Long
) {
    suspend fun run() {
        try {
            player.pendingJob?.cancel()
            if (duration <= 0) {
                player.pause()
                return
            }

            player.pendingJob = player.scope.launch {
                FadeOutRamp(player, duration).run(this)
            }
        } catch (e: Exception) {
            val error = AudioPlayerException.PlaybackException("Failed to fade out: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
