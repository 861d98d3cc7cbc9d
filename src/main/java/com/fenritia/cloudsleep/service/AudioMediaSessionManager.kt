package com.fenritia.cloudsleep.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AudioMediaSessionManager(
    private val context: Context,
    private val playbackService: AudioPlaybackService
) {
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Null if the service is unavailable, so every use goes through a safe call.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var focusHeld = false

    // Group targeted by media session controls; null means all sounds
    var currentGroupId: String? = null

    val mediaSessionCompat: MediaSessionCompat?
        get() = mediaSession

    /**
     * Repeated calls return the same session until releaseMediaSession clears it.
     */
    fun createMediaSession(): MediaSessionCompat {
        val existing = mediaSession
        if (existing != null) {
            return existing
        }

        val session = MediaSessionCompat(
            context,
            AudioPlaybackService.MEDIA_SESSION_TAG,
            null,
            PendingIntent.getService(
                context,
                0,
                Intent(context, AudioPlaybackService::class.java).apply {
                    action = AudioPlaybackService.ACTION_MEDIA_BUTTON
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

        session.setCallback(object : MediaSessionCompat.Callback() {
            // Callbacks only launch coroutines on the main dispatcher. SupervisorJob keeps one
            // failed command from cancelling the scope for later ones.
            override fun onPlay() { scope.launch { playFromCallback() } }
            override fun onPause() { scope.launch { pauseFromCallback() } }
            override fun onStop() { scope.launch { stopFromCallback() } }
        })

        session.isActive = true
        mediaSession = session
        return session
    }

    suspend fun releaseMediaSession() {
        mediaSession?.run {
            isActive = false
            release()
        }
        // Clearing the reference lets createMediaSession build a fresh session afterwards.
        mediaSession = null
        abandonAudioFocus()
    }

    private fun updatePlaybackState(isPlaying: Boolean) {
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
                )
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
    }

    // ==================== Audio Focus ====================

    private var focusRequest: AudioFocusRequest? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // Both permanent and transient loss pause every sound, whatever currentGroupId is.
            AudioManager.AUDIOFOCUS_LOSS -> { scope.launch { playbackService.pauseAll() } }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { scope.launch { playbackService.pauseAll() } }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                scope.launch {
                    // Duck playing sounds to 30% of the global volume
                    val volume = playbackService.globalVolume.value
                    // Scales the global volume, e.g. 0.8 becomes 0.24. Only managers that are
                    // playing at this moment are ducked.
                    val duckedVolume = 0.3f * volume
                    try {
                        for (manager in playbackService.audioManagers.values) {
                            if (manager.isPlaying) {
                                manager.globalVolumeController.setVolume(duckedVolume)
                            }
                        }
                        playbackService.notifyVolumeChanged()
                    } catch (e: Exception) {
                        Log.e("AudioPlaybackService", "Error setting global volume", e)
                    }
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> { scope.launch { } }
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            // Built once on API 26+ and reused for both request and abandon. Below 26 it stays
            // null and the deprecated listener-based calls are used. Changes are delivered on the
            // main looper.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener, Handler(Looper.getMainLooper()))
                .build()
        }
    }

    private fun abandonAudioFocus() {
        // Skips the platform call when focus was never granted. If abandoning throws, focusHeld
        // stays true and the next call retries.
        if (!focusHeld) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.abandonAudioFocus(focusListener)
            }
            focusHeld = false
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error abandoning audio focus", e)
        }
    }

    // ==================== Media Session Callbacks ====================

    private suspend fun playFromCallback() {
        // A null manager or request falls back to 0, which never equals
        // AUDIOFOCUS_REQUEST_GRANTED, so playback does not start without focus.
        val granted = try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { audioManager?.requestAudioFocus(it) } ?: 0
            } else {
                @Suppress("DEPRECATION")
                audioManager?.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) ?: 0
            }
            focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            Log.d("AudioMediaSessionManager", "Audio focus request result: $result")
            focusHeld
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error requesting audio focus", e)
            false
        }

        if (granted) {
            // A null group id means the command applies to all sounds.
            val status = currentGroupId
            val played = status?.let { playbackService.playGroup(it) }
                ?: playbackService.playAll()
            // If nothing started, give focus back and show the session as paused rather than
            // playing.
            if (!played) {
                abandonAudioFocus()
                updatePlaybackState(false)
            }
        }
    }

    private suspend fun pauseFromCallback() {
        val status = currentGroupId
        status?.let { playbackService.pauseGroup(it, true) }
            ?: playbackService.pauseAll()
    }

    private suspend fun stopFromCallback() {
        val status = currentGroupId
        status?.let { playbackService.stopAllForGroup(it) }
            ?: playbackService.stopAll()
        // Stop gives focus back, while pause keeps it so a later play can resume.
        abandonAudioFocus()
    }
}
