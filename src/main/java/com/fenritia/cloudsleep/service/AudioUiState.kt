/*
 * Holds an immutable snapshot of playback state for a screen; its getters recompute button
 * visibility and timer text from the stored fields, so each copy stays consistent.
 */
package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.MixingState

data class AudioUiState(
    val isConnected: Boolean = false,
    val mixingState: MixingState = MixingState.STOPPED,
    val trackCount: Int = 0,
    val isPlaying: Boolean = false,
    val hasTimer: Boolean = false,
    val timerMinutes: Int = 0,
) {
    // Computed properties
    val timerText: String
        get() = if (hasTimer) "${timerMinutes}m" else ""
    /**
     * Stop shows whenever any track is loaded, whether playing or paused.
     */
    val showStopButton: Boolean
        get() = trackCount > 0
    val showPauseButton: Boolean
        get() = isPlaying
    val showPlayButton: Boolean
        get() = !isPlaying
    val isPaused: Boolean
        get() = mixingState == MixingState.PAUSED
}
