package com.fenritia.cloudsleep.player

/**
 * Sets the global volume level.
 * Automatically clamps to the 0..1 range.
 */
internal suspend fun AudioVolumeCommands.setGlobal(volume: Float) {
    execute {
        // Out-of-range input is clamped, not rejected: 1.5f becomes 1f and -0.2f becomes 0f.
        volumeSetter(volume.coerceIn(0f, 1f))
    }
}
