package com.fenritia.cloudsleep.service

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the scene and the sounds from playing over each other. The source that starts playing
 * becomes the active one (the conflict collectors claim it), and the other source's group is
 * paused in the playback service.
 */
class AudioConflictManager(application: Application) : AndroidViewModel(application) {

    enum class AudioSource {
        SCENE_FRAGMENT, SOUNDS_FRAGMENTS
    }

    @JvmField
    val activeSource = MutableStateFlow<AudioSource?>(null)

    private val connection = AudioServiceConnection()

    init {
        application.bindService(
            Intent(application, AudioPlaybackService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
    }

    fun setActiveSource(source: AudioSource) {
        activeSource.value = source
        val otherGroup = if (source == AudioSource.SCENE_FRAGMENT) "SOUNDS" else "SCENE"
        viewModelScope.launch {
            connection.executeIfConnected { service ->
                val playback = service as AudioPlaybackService
                if (playback.isGroupPlaying(otherGroup)) playback.pauseAllForGroup(otherGroup, true)
            }
        }
    }

    override fun onCleared() {
        getApplication<Application>().unbindService(connection)
    }
}
