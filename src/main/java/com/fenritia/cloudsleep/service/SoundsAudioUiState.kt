package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.MixingState

/**
 * UI State for Sounds Screen
 *
 * Lightweight state with computed properties derived from the stored fields.
 */
data class SoundsAudioUiState(
    val isConnected: Boolean = false,
    val mixingState: MixingState = MixingState.STOPPED,
    val trackCount: Int = 0,
    val isPlaying: Boolean = false,
    val playingTracks: Set<String> = emptySet(),
) {
    // Derived properties
    val showPauseButton: Boolean
        get() = isPlaying
    val showPlayButton: Boolean
        get() = !isPlaying
    /**
     * Shown whenever any track is loaded, whether playing or paused.
     */
    val showStopButton: Boolean
        get() = trackCount > 0
    /**
     * Caps the mix at four tracks. With trackCount 3 one more may be added; at 4 none can be.
     */
    val canAddMoreTracks: Boolean
        get() = trackCount < 4
}
