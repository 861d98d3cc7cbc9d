package com.fenritia.cloudsleep.player

/**
 * Sets the volume level for a specific track.
 * Automatically clamps to the 0..1 range.
 */
internal suspend fun AudioVolumeCommands.setTrack(trackId: String, volume: Float) {
    execute {
        // Only the volume is clamped, so 2f becomes 1f; trackId is passed through unchanged.
        trackVolumeSetter(trackId, volume.coerceIn(0f, 1f))
    }
}
