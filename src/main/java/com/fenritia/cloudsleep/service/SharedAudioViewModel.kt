/*
 * Keeps the playback state of the SCENE group and sends user actions to AudioPlaybackService
 * through the AudioServiceManager's connection. initializeWithServiceManager must run first: it
 * stores the manager, follows its connection state and registers a ServiceCallback.
 * observeServiceState copies the service's group state, volume, track list and per-track volumes
 * into the public flows. uiState combines these flows with the countdown, and its timer minutes
 * are truncated, so 150000 ms left shows 2. Adds, removals and play wait on one mutex, but pause
 * and volume changes do not wait on it.
 */
package com.fenritia.cloudsleep.service

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.utils.CountdownManager.CountdownState
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A shared ViewModel that maintains audio playback state across the application.
 * This ViewModel communicates with the AudioPlaybackService through the AudioServiceManager
 * and provides UI-friendly state flows for the application.
 */
class SharedAudioViewModel(application: Application) :
    AndroidViewModel(application) {
    
    /**
     * Only initializeWithServiceManager sets this, and nothing clears it. While it is null, every
     * action's safe-call chain gives null. Pause, play and volume calls then do nothing, while add
     * and remove-all write a failure message.
     */
    var serviceManager: AudioServiceManager? = null
        private set

    /** Adds, removals and play run in the order they were asked for, each after the one before ends. */
    private val serviceCalls = Mutex()

    /** The callback registered with the service connection, removed again in onCleared. */
    private var serviceCallback: ServiceCallback? = null

    /** The collectors of the last observeServiceState call, cancelled by the next one. */
    private var observerJob: Job? = null

    // UI state flows
    @JvmField
    val _serviceConnected = MutableStateFlow(false)

    /**
     * uiState sets isPlaying only when this is MIXING; any other value reads as not playing.
     */
    @JvmField
    val _mixingState = MutableStateFlow(MixingState.STOPPED)
    @JvmField
    val _masterVolume = MutableStateFlow(1.0f)

    /**
     * Holds the list of tracks, not a number; uiState uses its size as trackCount.
     */
    @JvmField
    val _activeTracksCount = MutableStateFlow<List<AudioItemBean>>(emptyList())
    val tracksFlow = _activeTracksCount.asStateFlow()

    @JvmField
    val _playingTracksCount = MutableStateFlow<Map<String, Float>>(emptyMap())
    val trackVolumesFlow = _playingTracksCount.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    private val _info = MutableStateFlow<String?>(null)
    val infoMessage = _info.asStateFlow()

    /**
     * The flag is only stored here: pauseAll takes its fade choice as an argument and does not
     * read this flow.
     */
    private val _fadeEnabled = MutableStateFlow(false)
    val fadeEnabledFlow = _fadeEnabled.asStateFlow()

    /** The name of the scene mix selected last (ActionLambda kind 1 sets it). */
    val mixName = MutableStateFlow<String?>(null)
    
    /**
     * Combined UI state for audio mixing
     */
    val uiState: StateFlow<AudioUiState> = combine( 
        _serviceConnected,
        _mixingState,
        _activeTracksCount,
        CountdownManager.stateFlow
    ) { serviceConnected, mixingState, activeCount, countdownData ->
        AudioUiState(
            isConnected = serviceConnected,
            mixingState = mixingState,
            trackCount = activeCount.size,
            isPlaying = mixingState == MixingState.MIXING,
            hasTimer = countdownData.state == CountdownState.RUNNING,
            timerMinutes = (countdownData.remainingMillis / 60000).toInt()
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = AudioUiState()
    )
    
    /**
     * Initialize the ViewModel with an AudioServiceManager
     * This should be called once by the application
     * 
     * @param serviceManager Manager for the audio playback service
     */
    fun initializeWithServiceManager(serviceManager: AudioServiceManager) {
        // Avoid reinitializing if already active
        if (this.serviceManager != null) {
            // A second call keeps the first manager and returns before starting another collector
            // or registering another callback.
            Log.d(TAG, "Service manager already initialized")
            return
        }
        
        this.serviceManager = serviceManager

        // Watch for connection state changes
        viewModelScope.launch {
            // The collection runs in viewModelScope, so it lasts until the ViewModel is cleared.
            serviceManager.connectionState.collect(SharedAudioFlowCollector(this@SharedAudioViewModel, 0))
        }
        
        // Set up callback for service
        val callback = ServiceCallback(this, 1)
        // The same instance is kept so onCleared can remove exactly this callback from the
        // connection.
        serviceCallback = callback

        serviceManager.serviceConnection.addCallback(callback)
        
        Log.d(TAG, "ViewModel initialized with service manager")
    }
    
    
    /**
     * Resets only the local copies of service state. The fade flag, the messages, mixName and the
     * service itself stay as they are, and the observer jobs are not stopped.
     */
    fun resetState() {
        _mixingState.value = MixingState.STOPPED
        _masterVolume.value = 1.0f
        _activeTracksCount.value = emptyList()
        _playingTracksCount.value = emptyMap()
    }
    
    /**
     * Actions
     */

   
    /**
     * Add a track by ID
     */
    fun addTrack(volume: Float, trackId: String, assetPath: String) {
        viewModelScope.launch {
            try {
                // withLock releases the mutex even when the block throws, for example on a failing
                // cast, so later queued calls still run. The elvis turns a missing manager, a
                // missing connection or a null result into false.
                val success = serviceCalls.withLock { serviceManager?.serviceConnection?.executeIfConnected { service ->
                    (service as AudioPlaybackService).addTrack(
                        trackId,
                        assetPath,
                        volume,
                        "SCENE"
                    )
                } } ?: false

                // success can be a nullable value, so anything other than true, null included, is
                // reported as a failure.
                if (success != true) {
                    _error.value = "Failed to add track: $trackId"
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error adding track: $trackId", e)
                _error.value = "Error adding track: ${e.message}"
            }
        }
    }

    /**
     * Pause all tracks
     */
    fun pauseAll(isFadeEffect: Boolean) {
        viewModelScope.launch {
            try {
                // Pause does not take serviceCalls, so it can reach the service before an add or
                // play that was asked for earlier but is still waiting for the lock.
                serviceManager?.serviceConnection?.executeIfConnected { service ->
                    (service as AudioPlaybackService).pauseAllForGroup("SCENE", isFadeEffect)
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error pausing all tracks", e)
                _error.value = "Error pausing all tracks: ${e.message}"
            }
        }
    }

    /**
     * Play all tracks
     */
    fun playAll() {
        viewModelScope.launch {
            try {
                // The result is ignored, so only a thrown exception produces an error message
                // here.
                serviceCalls.withLock { serviceManager?.serviceConnection?.executeIfConnected { service ->
                    (service as AudioPlaybackService).playAllForGroup("SCENE")
                } }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error playing all tracks", e)
                _error.value = "Error playing all tracks: ${e.message}"
            }
        }
    }

    /**
     * Remove all tracks
     */
    fun removeAllTracks() {
        viewModelScope.launch {
            try {
                val success = serviceCalls.withLock { serviceManager?.serviceConnection?.executeIfConnected { service ->
                    (service as AudioPlaybackService).removeAllTracksForGroup("SCENE")
                } }

                // As in addTrack, a null result, for instance from a missing manager, counts as
                // failure; playAll does not check its result this way.
                if (success != true) {
                    _error.value = "Failed to remove all tracks"
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error removing all tracks", e)
                _error.value = "Error removing all tracks: ${e.message}"
            }
        }
    }

    fun setFadeEnabled(enabled: Boolean) {
        _fadeEnabled.value = enabled
    }

    /**
     * Set volume for a specific track
     */
    fun setTrackVolume(trackId: String, volume: Float) {
        viewModelScope.launch {
            try {
                // No lock here either, so a volume change can run alongside a queued add or
                // removal.
                serviceManager?.serviceConnection?.executeIfConnected { service ->
                    (service as AudioPlaybackService).setTrackVolume(volume, trackId, "SCENE")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error setting track volume: $trackId", e)
                _error.value = "Error setting track volume: ${e.message}"
            }
        }
    }

    override fun onCleared() {
        // Only the callback is undone here. The connection collector and the observer jobs hang
        // off viewModelScope, which the framework cancels when the ViewModel is cleared.
        super.onCleared()
        
        // Remove callback from service
        serviceCallback?.let { serviceManager?.serviceConnection?.callbacks?.remove(it) }
        
        android.util.Log.d(TAG, "ViewModel cleared")
    }
    
    companion object {
        private const val TAG = "SharedAudioViewModel"
        
        /**
         * Observe state changes from the service
         */
        fun observeServiceState(sharedAudioViewModel: SharedAudioViewModel) {
            // The old observers are cancelled before the service check, so a call made without a
            // bound service leaves no observers running.
            sharedAudioViewModel.observerJob?.cancel()
            val service = sharedAudioViewModel.serviceManager?.serviceConnection?.getService()
                as? AudioPlaybackService ?: return
            // The SupervisorJob is a child of viewModelScope's job, so the next call or clearing
            // the ViewModel cancels all four collectors together. A failure in one collector does
            // not cancel the other three.
            val parent = SupervisorJob(sharedAudioViewModel.viewModelScope.coroutineContext[Job])
                .also { sharedAudioViewModel.observerJob = it }
            
            // Observe group states for SCENE group
            sharedAudioViewModel.viewModelScope.launch(parent) {
                // Each flow gets its own coroutine because collect suspends until its flow ends,
                // so sequential collects would never reach the next flow.
                service.groupStateFlow("SCENE").collect(SharedAudioFlowCollector(sharedAudioViewModel, 1))
            }
            
            // Observe group volumes
            sharedAudioViewModel.viewModelScope.launch(parent) {
                service.volumeFlow.collect(SharedAudioFlowCollector(sharedAudioViewModel, 2))
            }
            
            // Observe tracks for SCENE group
            sharedAudioViewModel.viewModelScope.launch(parent) {
                service.groupTracksFlow("SCENE").collect(SharedAudioFlowCollector(sharedAudioViewModel, 3))
            }

            // Observe track volumes
            sharedAudioViewModel.viewModelScope.launch(parent) {
                service.trackVolumes.collect(SharedAudioFlowCollector(sharedAudioViewModel, 4))
            }
        }
    }
}
