package com.fenritia.cloudsleep.service

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.utils.ViewEffectsHelper.Companion.defaultMMKV
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Shared ViewModel for Sounds-related audio state and controls.
 * Coordinates with AudioServiceManager for actual audio operations.
 * Exposes StateFlow-based reactive properties for UI state management.
 */
class SoundsSharedAudioViewModel(application: Application) : AndroidViewModel(application) {

    // Service management
    var serviceManager: AudioServiceManager? = null
        private set
    val isPlaying = MutableStateFlow(false)
    val mixingState = MutableStateFlow(MixingState.STOPPED)

    val tracks = MutableStateFlow<List<AudioItemBean>>(emptyList())
    val trackFlow = tracks.asStateFlow()

    val trackVolumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    val trackVolumesFlow = trackVolumes.asStateFlow()

    val masterVolume = MutableStateFlow(1.0f)

    private var observerJob: Job? = null

    /** The sound catalogue (MainActivity hands it on once loaded); the play bar restores from it. */
    var audioItems: List<AudioItemBean>? = null
        private set

    fun updateAudioItems(items: List<AudioItemBean>?) {
        audioItems = items
    }

    // Error handling
    val errorMessage = MutableStateFlow<String?>(null)

    // Combined UI state for efficient reactive updates
    /** The player's state under the name the sleep monitor reads. */
    val audioState get() = uiState

    val uiState = combine(
        isPlaying, mixingState, tracks
    ) { isPlaying, mixingState, tracks ->
        val trackCount = tracks.size
        val isMixing = mixingState == MixingState.MIXING
        // Ids are compared as strings, matching the String ids used by trackVolumes and addTrack;
        // audioId 12 becomes "12".
        val trackIds = tracks.map { it.audioId.toString() }.toSet()
        SoundsAudioUiState(
            isPlaying = isPlaying,
            mixingState = mixingState,
            trackCount = trackCount,
            playingTracks = trackIds
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SoundsAudioUiState())

    /**
     * Initialize the ViewModel with AudioServiceManager.
     * Calls after the first one are ignored.
     */
    fun initializeWithServiceManager(serviceManager: AudioServiceManager) {
        // Only the first manager is kept, so collectors and the listener are registered once.
        if (this.serviceManager != null) {
            Log.d("SoundsSharedAudioVM", "Service manager already initialized")
            return
        }

        this.serviceManager = serviceManager

        // Set up flow collectors
        viewModelScope.launch {
            // This collects for the life of viewModelScope. Each true value starts observers on
            // the current service, and each false value clears the mirrored state.
            serviceManager.connectionState.collect { isConnected ->
                if (isConnected) {
                    // Re-synchronize state when service reconnects
                    observeServiceState()
                } else {
                    // Reset to default state when disconnected
                    resetState()
                }
            }
        }

        // Set up data listener for error messages
        serviceManager.setDataListener(object : AudioServiceManager.AudioServiceManagerListener {
            override fun onError(error: String) {
                // Only the latest error is kept; each new one replaces the last.
                errorMessage.value = error
            }
        })

        Log.d("SoundsSharedAudioVM", "SoundsSharedAudioViewModel initialized with service manager")
    }

    /**
     * Observe changes from the audio service and update local state accordingly.
     */
    fun observeServiceState() {
        // With no manager or bound service nothing is observed until the next connected value.
        observerJob?.cancel()
        val manager = serviceManager ?: return
        val service = manager.getService() ?: return
        val parent = SupervisorJob(viewModelScope.coroutineContext[Job]).also { observerJob = it }

        // Observe group playback state
        viewModelScope.launch(parent) {
            service.groupStateFlow("SOUNDS")
                .collect { state ->
                    mixingState.value = state
                    // Only MIXING counts as playing, so paused and stopped both read false.
                    isPlaying.value = state == MixingState.MIXING
                }
        }

        // Observe master volume
        viewModelScope.launch(parent) {
            service.volumeFlow.collect { volume ->
                masterVolume.value = volume
            }
        }

        // Observe tracks that belong to this group - sounds group tracks can be added and removed
        viewModelScope.launch(parent) {
            service.groupTracksFlow("SOUNDS")
                .collect(SoundsStateCollector(this@SoundsSharedAudioViewModel, 3))
        }

        // Observe track volumes for this group only
        viewModelScope.launch(parent) {
            service.trackVolumes
                .collect { volumes ->
                    this@SoundsSharedAudioViewModel.trackVolumes.value = volumes
                }
        }
    }

    /**
     * Reset all state to defaults.
     */
    fun resetState() {
        isPlaying.value = false
        mixingState.value = MixingState.STOPPED
        masterVolume.value = 1.0f
        tracks.value = emptyList()
        trackVolumes.value = emptyMap()
    }

    /**
     * Check if any sounds are currently active.
     */
    fun hasActiveSounds(): Boolean {
        // This is false while no manager or service is bound.
        val manager = serviceManager ?: return false
        val service = manager.getService() ?: return false
        return service.isGroupPlaying("SOUNDS")
    }

    /**
     * Get the number of active tracks.
     */
    fun getTrackCount(): Int {
        val manager = serviceManager ?: return 0
        val service = manager.getService() ?: return 0
        // A null track list counts as 0.
        return service.getAllPlayingTracks()?.size ?: 0
    }

    /**
     * Add a track to the sounds group.
     */
    fun addTrack(trackId: String, assetPath: String): Boolean {
        // Check if we already have too many tracks
        val currentTrackCount = getTrackCount()
        // The limit is checked against the service's track count at call time; with no manager or
        // service bound that count reads 0, so the check passes.
        if (currentTrackCount >= 4) {
            Log.w("SoundsSharedAudioVM", "Cannot add track: maximum of 4 tracks allowed")
            errorMessage.value = "Maximum 4 tracks allowed"
            return false
        }

        viewModelScope.launch {
            try {
                val manager = serviceManager
                val result = manager?.withService { service ->
                    service.addTrack(trackId, assetPath, 0.5f, "SOUNDS")
                }

                // A null result, from a missing manager, counts as failure just like false.
                if (result != true) {
                    errorMessage.value = "Failed to add track: $trackId"
                }
            } catch (e: Exception) {
                Log.e("SoundsSharedAudioVM", "Error adding track: $trackId", e)
                errorMessage.value = "Error adding track: ${e.message}"
            }
        }
        // True only means the request passed the limit check; the add itself finishes later and
        // reports failure through errorMessage.
        return true
    }

    /**
     * Remove a track from the sounds group.
     */
    fun removeTrack(trackId: String) {
        viewModelScope.launch {
            try {
                val manager = serviceManager
                val result = manager?.withService { service ->
                    service.removeTrack(trackId)
                }

                if (result != true) {
                    errorMessage.value = "Failed to remove track: $trackId"
                }
            } catch (e: Exception) {
                Log.e("SoundsSharedAudioVM", "Error removing track: $trackId", e)
                errorMessage.value = "Error removing track: ${e.message}"
            }
        }
    }

    /**
     * Replace the sounds group's tracks with the given mixed tracks.
     */
    fun addMixedTracks(tracks: List<AudioItemBean>) {
        viewModelScope.launch {
            try {
                // Remove all tracks first
                val removeResult = serviceManager?.withService { service ->
                    service.removeAllTracksForGroup("SOUNDS")
                }

                if (removeResult != true) errorMessage.value = "Failed to remove all tracks"
            } catch (e: Exception) {
                Log.e("SoundsSharedAudioVM", "Error removing all tracks", e)
                errorMessage.value = "Error removing all tracks: ${e.message}"
            }
            // The adds follow the clear in the same coroutine; an exception on one track skips
            // every track after it.
            try {
                // Add each track
                for (track in tracks) {
                    val audioId = track.audioId.toString()
                    val assetPath = track.appUri

                    // Each track starts at its own stored volume and is played right after it is
                    // added.
                    val result = serviceManager?.withService { service ->
                        val defaultVolume = track.volume.toFloat()
                        service.addTrack(audioId, assetPath, defaultVolume, "SOUNDS")
                        service.playTrack(audioId)
                    }
                }
            } catch (e: Exception) {
                Log.e("SoundsSharedAudioVM", "Error adding mixed tracks", e)
                errorMessage.value = "Error adding mixed tracks: ${e.message}"
            }
        }
    }

    /**
     * Set volume for a specific track.
     */
    fun setTrackVolume(trackId: String, volume: Float) {
        viewModelScope.launch {
            try {
                serviceManager?.withService { service ->
                    service.setTrackVolume(volume, trackId, "SOUNDS")
                }
            } catch (e: Exception) {
                Log.e("SoundsSharedAudioVM", "Error setting track volume: $trackId", e)
                errorMessage.value = "Error setting track volume: ${e.message}"
            }
        }
    }

    /**
     * Pause the sounds group if it is playing; otherwise restore the last played
     * tracks when the group is empty and play the group.
     */
    fun playAll(tracks: List<AudioItemBean>?) {
        // This acts as a toggle: while the group plays, a call only pauses it.
        if (hasActiveSounds()) {
            viewModelScope.launch {
                try {
                    serviceManager?.withService {
                        it.pauseAllForGroup("SOUNDS", true)
                    }
                } catch (e: Exception) {
                    Log.e("SoundsSharedAudioVM", "Error pausing all tracks", e)
                    errorMessage.value = "Error pausing all tracks: ${e.message}"
                }
            }
        } else {
            // The saved selection is restored only into an empty group and only when a catalogue
            // is given; an existing mix is played as it is.
            if (getTrackCount() == 0 && tracks != null && tracks.isNotEmpty()) {
                // When the key is absent, this fixed id set is used instead.
                val lastPlayedTrackIds = defaultMMKV.decodeStringSet(
                    "key_last_play_track_ids",
                    hashSetOf("8", "49", "55", "77") // 默认值
                )
                // Only catalogue items whose id is in the saved set are restored. If none match,
                // an empty list is passed, which still clears the group.
                tracks.filter {
                    lastPlayedTrackIds?.contains(it.audioId.toString()) ?: false
                }.let {
                    addMixedTracks(it)
                }
            }

            viewModelScope.launch {
                try {
                    serviceManager?.withService {
                        it.playAllForGroup("SOUNDS")
                    }
                } catch (e: Exception) {
                    Log.e("SoundsSharedAudioVM", "Error playing all tracks", e)
                    errorMessage.value = "Error playing all tracks: ${e.message}"
                }
            }
        }
    }

    /**
     * Play a specific track.
     */
    fun playTrack(trackId: String) {
        viewModelScope.launch {
            try {
                serviceManager?.withService { service ->
                    service.playTrack(trackId)
                }
            } catch (e: Exception) {
                Log.e("SoundsSharedAudioVM", "Error playing track: $trackId", e)
                errorMessage.value = "Error playing track: ${e.message}"
            }
        }
    }
    /**
     * Restart the mixer with a new track in one operation.
     * This stops the current mixer, clears all tracks, adds the new track, and starts playback.
     */
    suspend fun resetMixerAndPlay(trackId: String, assetPath: String, volume: Float): Boolean {
        // Suspends until the whole sequence ends. Each step runs only if the previous one
        // succeeded.
        return try {
            // A missing manager or service gives a null result, which the == true test turns into
            // false.
            val result = serviceManager?.withService { service ->
                // Stop current mixer
                service.stopAllForGroup("SOUNDS")

                // Clear all sounds tracks
                val clearResult = service.removeAllTracksForGroup("SOUNDS")
                if (!clearResult) {
                    Log.e("SoundsSharedAudioVM", "Failed to clear tracks for reset")
                    // Returning from the lambda skips the remaining steps, so nothing is added or
                    // played after a failed clear.
                    return@withService false
                }

                // Add new track with configured volume
                val addResult =
                    service.addTrack(trackId, assetPath, volume, "SOUNDS")
                if (!addResult) {
                    Log.e("SoundsSharedAudioVM", "Failed to add track during reset: $trackId")
                    return@withService false
                }

                // Start playback
                val playResult = service.playTrack(trackId)
                if (!playResult) {
                    Log.e("SoundsSharedAudioVM", "Failed to play track during reset: $trackId")
                    return@withService false
                }

                true
            } == true

            if (!result) {
                // One message covers any failed step; the log lines above tell which step failed.
                errorMessage.value = "Failed to restart audio"
            }
            result

        } catch (e: Exception) {
            Log.e("SoundsSharedAudioVM", "Error resetting mixer for track: $trackId", e)
            errorMessage.value = "Error resetting mixer: ${e.message}"
            // Exceptions are reported as false and not rethrown.
            false
        }
    }

    /*
     * The user's own audio (the "my audio" tab) plays through the same sounds group: alone after
     * the rest is stopped, or added into the mix.
     */
    fun isTrackPlaying(trackId: String): Boolean =
        serviceManager?.getService()?.getAllPlayingTracks()?.any { it.audioId.toString() == trackId } == true

    fun playingCount(): Int = getTrackCount()

    fun stopTrack(trackId: String) = removeTrack(trackId)

    /** The sounds take over from the scene: its group is paused. */
    suspend fun takeOverPlayback() {
        serviceManager?.getService()?.let { if (it.isGroupPlaying("SCENE")) it.pauseAllForGroup("SCENE", true) }
    }

    /** Stops everything playing before one sound plays alone. */
    suspend fun resetPlayback() {
        serviceManager?.getService()?.let {
            it.stopAllForGroup("SCENE")
            it.stopAllForGroup("SOUNDS")
        }
    }

    suspend fun playExclusive(trackId: String, path: String, volume: Float, item: AudioItemBean): Boolean =
        resetMixerAndPlay(trackId, path, volume)

    suspend fun addToMix(trackId: String, path: String, volume: Float, item: AudioItemBean): Boolean =
        serviceManager?.withService { service ->
            service.addTrack(trackId, path, volume, "SOUNDS") && service.playTrack(trackId)
        } == true

    override fun onCleared() {
        super.onCleared()
        Log.d("SoundsSharedAudioVM", "SoundsSharedAudioViewModel cleared")
    }
}
