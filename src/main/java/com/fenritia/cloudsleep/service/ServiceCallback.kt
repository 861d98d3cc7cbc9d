/*
 * Routes service connection events to one of three owners, chosen by kind: 0 is an
 * AudioServiceManager, 1 is a SharedAudioViewModel, and any other value is a
 * SoundsSharedAudioViewModel. setListener runs on connection and prepare runs on disconnect.
 * target is cast to the type its kind names, so a mismatched pair throws ClassCastException on the
 * first event.
 */
package com.fenritia.cloudsleep.service

import android.util.Log

class ServiceCallback(private val target: Any, private val kind: Int) : AudioPlayerBridge {
    private fun placeholder() = Unit

    override fun setListener(service: AudioPlaybackObserver) {
        when (kind) {
            0 -> {
                val am = target as AudioServiceManager
                // The title provider is passed on only when one is set and the service is an
                // AudioPlaybackService. Otherwise a connection does nothing for the manager.
                am.titleProvider?.let { provider ->
                    if (service is AudioPlaybackService) {
                        service.setTitleProvider(provider)
                        Log.d("AudioServiceManager", "Title provider set on service connection")
                    }
                }
            }
            1 -> {
                Log.d("SharedAudioViewModel", "Service connected in ViewModel")
                SharedAudioViewModel.observeServiceState(target as SharedAudioViewModel)
            }
            else -> {
                Log.d("SoundsSharedAudioVM", "Service connected in SoundsSharedAudioViewModel")
                (target as SoundsSharedAudioViewModel).observeServiceState()
            }
        }
    }

    override fun prepare() {
        when (kind) {
            // The provider set on connection is left on the service.
            0 -> { /* No-op for AudioServiceManager */ }
            1 -> {
                Log.d("SharedAudioViewModel", "Service disconnected in ViewModel")
                (target as SharedAudioViewModel).resetState()
            }
            else -> {
                Log.d("SoundsSharedAudioVM", "Service disconnected in SoundsSharedAudioViewModel")
                (target as SoundsSharedAudioViewModel).resetState()
            }
        }
    }
}
