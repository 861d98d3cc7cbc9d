/*
 * Replaces the stored target volume and applies it immediately.
 */
package com.fenritia.cloudsleep.player

internal class SetVolumeAction(
    private val volume: Float,
    private val player: ExoPlayerAudioPlayer
) {
    suspend fun run() {
        try {
            // Out-of-range input is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.
            val clampedVolume = volume.coerceIn(0f, 1f)
            player.volume = clampedVolume
            // The running fade is cancelled so that its ramp cannot overwrite the new volume.
            // player.volume is also what FadeInRamp ramps toward.
            player.pendingJob?.cancel()
            player.pendingJob = null

            player.player?.setVolume(clampedVolume)
            player.volumeFlow.value = clampedVolume
            player.listeners.forEach { it.onVolumeChanged(clampedVolume) }
        } catch (e: Exception) {
            val error = AudioPlayerException.VolumeException("Failed to set volume: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
