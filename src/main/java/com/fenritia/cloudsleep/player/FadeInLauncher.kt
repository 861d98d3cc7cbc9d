/*
 * Starts playback silently and hands the volume rise to a FadeInRamp coroutine. Any running fade
 * is cancelled first, and an idle or ended player is prepared again before playWhenReady is set.
 * The new job goes into the shared pendingJob so that a later fade or volume change can cancel it.
 * Errors reach listeners as PlaybackException and are not thrown.
 */
package com.fenritia.cloudsleep.player

import com.google.android.exoplayer2.Player
import kotlinx.coroutines.launch

internal class FadeInLauncher(
    private val player: ExoPlayerAudioPlayer,
    private val duration: Long
) {
    suspend fun run() {
        try {
            player.pendingJob?.cancel()
            player.player?.let { p ->
                if (!p.isPlaying) {
                    // The volume is zeroed only when the player is not already playing, so fading
                    // in a playing sound ramps from its current level.
                    p.setVolume(0f)
                    player.volumeFlow.value = 0f
                    when (p.playbackState) {
                        Player.STATE_IDLE -> p.prepare()
                        Player.STATE_ENDED -> {
                            p.seekToDefaultPosition()
                            p.prepare()
                        }
                    }
                    p.playWhenReady = true
                }
            }

            // With a zero or negative duration, the stored target volume is applied at once
            // instead of being ramped.
            if (duration <= 0) {
                player.setVolume(player.volume)
                return
            }

            player.pendingJob = player.scope.launch {
                FadeInRamp(player, duration).run(this)
            }
        } catch (e: Exception) {
            val error = AudioPlayerException.PlaybackException("Failed to fade in: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
