/*
 * Bridges one player's events to the mixer under a fixed track ID. Errors are rewrapped as
 * MixingException with the ID in the message. A state change is written into the stored
 * MixedTrack, then the mixer's track list and mixing state are recomputed before listeners are
 * told. A position change only updates the stored entry. State and position events for an ID
 * missing from mixedTracks are dropped, but errors are still forwarded.
 */
package com.fenritia.cloudsleep.player

class TrackEventListener(
    private val mixer: AudioMixer,
    private val trackId: String
) : MixPlayerEvents {

    override fun onError(error: AudioPlayerException) {
        // Xử lý lỗi từ player và chuyển tiếp đến listeners
        val errorMessage = "Track $trackId error: ${error.message}"
        val exception = MixerException.MixingException(errorMessage)
        mixer.listeners.forEach { it.onMixingError(exception) }
    }

    override fun onStateChanged(state: PlaybackState) {
        mixer.mixedTracks[trackId]?.let { track ->
            mixer.mixedTracks[trackId] = track.copy(state = state)
            mixer.updateTrackList()
            mixer.updateMixingState()
            mixer.listeners.forEach { it.onTrackStateChanged(trackId, state) }
        }
    }

    override fun onPositionChanged(position: Long) {
        mixer.mixedTracks[trackId]?.let { track ->
            // Cập nhật position trong track
            mixer.mixedTracks[trackId] = track.copy(position = position)
        }
    }
}
