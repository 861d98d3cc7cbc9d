/*
 * Keeps a registry of per-track volume controllers in step with an AudioMixer and ties the mixer's
 * teardown to a lifecycle. Each add or remove call first requires initialized, then delegates to
 * the mixer. Only on a true result does it update both the tracks map and the cache held by
 * _trackCache, so both mirror the tracks the mixer accepted. audioMixer must be assigned and
 * initialized set before any such call; release undoes both and cancels the shared scope.
 */
package com.fenritia.cloudsleep.player

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ui.click.AnimationState

class AssetAudioManager(
    context: Context,
    private val scope: CoroutineScope
) : DefaultLifecycleObserver {
    /**
     * Track id to controller, exposed read-only through trackVolumeControllers.
     */
    private val tracks = mutableMapOf<String, VolumeController>()
    var initialized = false

    // Cache of volume controllers keyed by track id
    private val _trackCache =
        AnimationState(
            20
        )

    lateinit var audioMixer: AudioMixer
    private lateinit var volumeController: VolumeController

    /** Set by the service with the mixer: the controller of the whole group's volume. */
    lateinit var globalVolumeController: VolumeController

    /** The per-track controllers, keyed by track id. */
    val trackVolumeControllers: Map<String, VolumeController>
        get() = tracks

    val volumeRegistry: AnimationState
        get() = _trackCache

    /**
     * Checking initialized first keeps this false instead of reading audioMixer before it is
     * assigned.
     */
    val isPlaying: Boolean
        get() = initialized && audioMixer.playingState.value

    suspend fun addTrack(trackId: String, assetPath: String, volume: Float, looping: Boolean):
            Boolean {
        checkInitialized()

        // Volume and looping are applied only after the mixer accepts the track; a failed add
        // leaves both maps untouched.
        return audioMixer.addTrack(trackId, assetPath).also { success ->
            if (success) {
                audioMixer.setTrackVolume(trackId, volume)
                audioMixer.setTrackLooping(trackId, looping)

                val volumeController = VolumeController(audioMixer, trackId)
                // Re-adding an existing id replaces its earlier controller in both maps.
                tracks[trackId] = volumeController
                _trackCache.cache[trackId] = volumeController
            }
        }
    }

    fun checkInitialized() {
        check(initialized) {
            "AssetAudioManager must be initialized before use. Call initialize() first."
        }
    }

    fun getActiveTracks(): List<MixedTrack> = if (initialized) {
        audioMixer.activeTracks.value
    } else {
        emptyList()
    }

    suspend fun release() {
        if (!initialized) return

        audioMixer.release()
        tracks.clear()
        _trackCache.cache.clear()
        // Once cancelled, the scope starts no new coroutines, so later lifecycle callbacks launch
        // nothing.
        scope.cancel()
        initialized = false
    }

    suspend fun removeAllTracks(): Boolean {
        checkInitialized()
        return audioMixer.removeAllTracks().also { success ->
            if (success) {
                tracks.clear()

                _trackCache.cache.clear()
            }
        }
    }

    suspend fun removeTrack(trackId: String): Boolean {
        checkInitialized()
        return audioMixer.removeTrack(trackId).also { success ->
            if (success) {
                tracks.remove(trackId)

                // Remove from cache
                _trackCache.cache.remove(trackId)
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // release is a suspend function, so it runs in the scope that it cancels at its end.
        scope.launch {
            release()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        scope.launch {
            checkInitialized()
            audioMixer.pauseAll()
        }
    }
}
