/*
 * Releases the player and resets the state to IDLE.
 */
package com.fenritia.cloudsleep.player

internal class ReleaseAction(
    private val player: ExoPlayerAudioPlayer
) {
    suspend fun run() {
        try {
            // Both coroutines are cancelled before release so that no ramp or poll keeps using the
            // player. The listener is detached, and the reference is nulled so later actions
            // become no-ops.
            player.positionJob?.cancel()
            player.pendingJob?.cancel()
            player.player?.removeListener(player)
            player.player?.release()
            player.player = null
            player.listeners.clear()
            player.mutableState.value = PlaybackState.IDLE
        } catch (e: Exception) {
            val error = AudioPlayerException.ResourceException("Failed to release: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
