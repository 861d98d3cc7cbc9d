/*
 * Maps the loop flag onto ExoPlayer's repeat mode: REPEAT_MODE_ALL when true, REPEAT_MODE_OFF when
 * false. With no player it does nothing, and failures go to listeners.
 */
package com.fenritia.cloudsleep.player

import com.google.android.exoplayer2.Player

internal class SetLoopingAction(
    private val player: ExoPlayerAudioPlayer,
    private val loop: Boolean
) {
    suspend fun run() {
        try {
            player.player?.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        } catch (e: Exception) {
            val error = AudioPlayerException.PlaybackException("Failed to set looping: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
