package com.fenritia.cloudsleep.player

/**
 * Told by a VolumeController of each volume it sets.
 */
interface VolumeListener {
    fun onVolumeChanged(volume: Float)
}
