/*
 * Ties an Android media session and audio focus to AudioPlaybackService. onPlay, onPause and
 * onStop each launch a coroutine on the main dispatcher. Play asks for focus first and then plays
 * either currentGroupId's group or everything; stop and releaseMediaSession give focus back. Focus
 * changes reach focusChangeHandler, which pauses on loss and ducks playing groups, then restores
 * the saved volume on regain. focusHeld and volumeBeforeDuck are the state these paths share.
 */
package com.fenritia.cloudsleep.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manages MediaSession and Audio Focus for the audio playback service.
 * Handles media button events, audio focus changes, and playback state synchronization.
 *
 * @param context The service context
 * @param playbackService The audio playback service instance
 */
class AudioMediaSessionManager(
    val context: AudioPlaybackService,
    val playbackService: AudioPlaybackService,
) {
    /**
     * Built with this manager; the same instance is passed to both the API 26+ focus request and
     * the legacy request and abandon calls.
     */
    val focusListener = AudioFocusListener(this)

    var mediaSession: MediaSessionCompat? = null
    /**
     * Set only by playFromCallback from the request result; while false, abandonAudioFocus returns
     * at once, so abandoning without a grant does nothing.
     */
    var focusHeld = false

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; Dispatchers.Main runs every
     * service call on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Group targeted by media session controls; null means all sounds
    var currentGroupId: String? = null

    val mediaSessionCompat: MediaSessionCompat?
        get() = mediaSession

    /**
     * The global volume in force before a duck, given back when focus returns.
     */
    private var volumeBeforeDuck: Float? = null

    /**
     * Exists only on API 26+, where abandonAudioFocusRequest needs this same object to release
     * what requestAudioFocus obtained; below that it is null and the deprecated listener-based
     * calls are used.
     */
    val focusRequest: AudioFocusRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                ).setOnAudioFocusChangeListener(focusListener)
                .build()
        } else {
            null
        }

    /**
     * Initializes and configures the MediaSession.
     * Sets up callbacks, transport controls, and metadata.
     */
    init {
        // Any failure is only logged and leaves mediaSession null, so later updatePlaybackState
        // calls do nothing through the safe call.
        try {
            val session =
                createMediaSession().apply {
                    setFlags(
                        MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS,
                    )

                    // Set initial state - stopped at position 0
                    val stateBuilder =
                        PlaybackStateCompat.Builder()
                            .setState(
                                PlaybackStateCompat.STATE_STOPPED,
                                0L,
                                1f,
                            ).setActions(
                                PlaybackStateCompat.ACTION_STOP or
                                    PlaybackStateCompat.ACTION_PAUSE or
                                    PlaybackStateCompat.ACTION_PLAY or
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE,
                            )
                    // The session starts STOPPED at position 0 with speed 1, offering stop, pause,
                    // play and play/pause.
                    setPlaybackState(stateBuilder.build())

                    // Set basic metadata
                    val metaBuilder =
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Cloud Sleep")
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Nature Sounds")
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Sleep & Relaxation")
                    setMetadata(metaBuilder.build())

                    // Replaces the callback set in createMediaSession with one whose events arrive
                    // through a Handler on the constructing thread's Looper.
                    setCallback(MediaSessionCallback(this@AudioMediaSessionManager), Handler())
                    setActive(true)
                }
            // This is the same object createMediaSession has already stored.
            mediaSession = session
            Log.d("AudioMediaSessionManager", "MediaSession initialized successfully")
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error initializing MediaSession", e)
        }
    }

    /**
     * Idempotent: while a session exists it is returned unchanged; only after releaseMediaSession
     * clears the field is a fresh one built.
     */
    fun createMediaSession(): MediaSessionCompat {
        val existing = mediaSession
        if (existing != null) {
            return existing
        }

        // Media buttons are routed through a PendingIntent that starts AudioPlaybackService with
        // ACTION_MEDIA_BUTTON; request code 0 with FLAG_UPDATE_CURRENT reuses a single intent, and
        // FLAG_IMMUTABLE is required on newer Android versions.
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

        session.setCallback(MediaSessionCallback(this))

        session.isActive = true
        mediaSession = session
        return session
    }

    /**
     * Each call returns at once; the work runs later on the main thread, so callers cannot rely on
     * playback having changed on return.
     */
    fun onPlay() { scope.launch { playFromCallback() } }
    fun onPause() { scope.launch { pauseFromCallback() } }
    fun onStop() { scope.launch { stopFromCallback() } }

    /**
     * The session is deactivated before it is released, then the field is cleared so
     * createMediaSession would build a new one, and focus is given up last.
     */
    suspend fun releaseMediaSession() {
        mediaSession?.run {
            isActive = false
            release()
        }
        mediaSession = null
        abandonAudioFocus()
    }

    /**
     * Releases audio focus when playback stops.
     */
    fun abandonAudioFocus() {
        if (!focusHeld) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("Deprecation")
                audioManager.abandonAudioFocus(focusListener)
            }
            // Cleared only when the abandon call did not throw; after an exception focusHeld stays
            // true.
            focusHeld = false
            Log.d("AudioMediaSessionManager", "Audio focus abandoned")
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error abandoning audio focus", e)
        }
    }

    /**
     * Updates the playback state in the MediaSession.
     * Called when playing state changes.
     *
     * @param isPlaying Whether audio is currently playing
     */
    fun updatePlaybackState(isPlaying: Boolean) {
        try {
            // Every non-playing case is reported as PAUSED, never STOPPED, and the position is
            // always 0.
            val state = if (isPlaying) {
                PlaybackStateCompat.STATE_PLAYING
            } else {
                PlaybackStateCompat.STATE_PAUSED
            }

            val stateBuilder =
                PlaybackStateCompat.Builder()
                    .setState(
                        state,
                        0L,
                        1f,
                    ).setActions(
                        PlaybackStateCompat.ACTION_STOP or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_PLAY_PAUSE,
                    )

            mediaSession?.setPlaybackState(stateBuilder.build())
            Log.d("AudioMediaSessionManager", "Playback state updated: isPlaying=$isPlaying")
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error updating playback state", e)
        }
    }

    /**
     * Returns the current value of the playback service's active group.
     */
    fun readPlayerStatus(): String? {
        val status = playbackService.activeGroup.value
        return status
    }

    // ==================== Audio Focus ====================

    /**
     * What each focus change does; AudioFocusListener hands every change on to it.
     */
    val focusChangeHandler = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // Permanent and transient loss both pause everything, ignoring currentGroupId; nothing
            // here resumes playback when focus returns.
            AudioManager.AUDIOFOCUS_LOSS -> { scope.launch { playbackService.pauseAll() } }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { scope.launch { playbackService.pauseAll() } }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                scope.launch {
                    // Duck playing sounds to 30% of the global volume
                    val volume = playbackService.volume.value
                    // For example, a global volume of 0.8 gives 0.24; only managers that are
                    // playing are lowered, so paused ones keep their level.
                    val duckedVolume = 0.3f * volume
                    try {
                        for (manager in playbackService.audioManagers.values) {
                            if (manager.isPlaying) {
                                manager.globalVolumeController.setVolume(duckedVolume)
                            }
                        }
                        // Saved only after every setVolume succeeded; if one throws,
                        // volumeBeforeDuck stays unset and a later gain restores nothing.
                        volumeBeforeDuck = volume
                        playbackService.refreshState()
                    } catch (e: Exception) {
                        Log.e("AudioPlaybackService", "Error setting global volume", e)
                    }
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                scope.launch {
                    // Gives the ducked groups their volume back.
                    val volume = volumeBeforeDuck ?: return@launch
                    volumeBeforeDuck = null
                    // Sets the saved level on every manager, including ones that were not playing
                    // during the duck.
                    for (manager in playbackService.audioManagers.values) {
                        manager.globalVolumeController.setVolume(volume)
                    }
                    playbackService.refreshState()
                }
            }
        }
    }

    // ==================== Media Session Callbacks ====================

    private suspend fun playFromCallback() {
        val granted = try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a null request yields 0, which equals AUDIOFOCUS_REQUEST_FAILED;
                // AUDIOFOCUS_REQUEST_DELAYED also counts as not granted.
                focusRequest?.let { audioManager.requestAudioFocus(it) } ?: 0
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            Log.d("AudioMediaSessionManager", "Audio focus request result: $result")
            focusHeld
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error requesting audio focus", e)
            false
        }

        // When focus is refused nothing plays and the session state is left as it was.
        if (granted) {
            val status = currentGroupId
            // A set currentGroupId plays only that group; null plays all sounds. If nothing
            // started, focus is returned and the session is marked paused, so focus is not held
            // while silent.
            val played = status?.let { playbackService.playAllForGroup(it) }
                ?: playbackService.playAll()
            if (!played) {
                abandonAudioFocus()
                updatePlaybackState(false)
            }
        }
    }

    /**
     * Pausing keeps audio focus, so a later play starts with focus already held; only stop and
     * release give it back.
     */
    private suspend fun pauseFromCallback() {
        val status = currentGroupId
        status?.let { playbackService.pauseAllForGroup(it, true) }
            ?: playbackService.pauseAll()
    }

    /**
     * Chooses group or global stop the same way as pause, then always abandons focus, which is a
     * no-op if focus was never granted.
     */
    private suspend fun stopFromCallback() {
        val status = currentGroupId
        status?.let { playbackService.stopAllForGroup(it) }
            ?: playbackService.stopAll()
        abandonAudioFocus()
    }
}
