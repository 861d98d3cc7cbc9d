package com.fenritia.cloudsleep.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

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
     * Must stay above focusRequest, because property initializers run top to bottom and
     * focusRequest passes this listener to its builder.
     */
    val focusListener = AudioFocusListener(this)

    var mediaSession: MediaSessionCompat? = null
    var focusHeld = false

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Null below API 26, where abandonAudioFocus falls back to the listener-based call.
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
        // Any failure is logged and swallowed, leaving mediaSession null; later calls go through
        // ?. and quietly do nothing.
        try {
            val session =
                MediaSessionCompat(context).apply {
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
                    // These four actions must match the set rebuilt in updatePlaybackState, or
                    // media buttons for a missing action stop reaching the callback.
                    setPlaybackState(stateBuilder.build())

                    // Set basic metadata
                    val metaBuilder =
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Cloud Sleep")
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Nature Sounds")
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Sleep & Relaxation")
                    setMetadata(metaBuilder.build())

                    // Handler() with no Looper binds to the constructing thread, so callbacks run
                    // there; that thread must have a Looper.
                    setCallback(MediaSessionCallback(this@AudioMediaSessionManager), Handler())
                    // Activated last, so the session only receives media buttons once its state,
                    // metadata and callback are in place.
                    setActive(true)
                }
            // Assigned only after every configuration step succeeded.
            mediaSession = session
            Log.d("AudioMediaSessionManager", "MediaSession initialized successfully")
        } catch (e: Exception) {
            Log.e("AudioMediaSessionManager", "Error initializing MediaSession", e)
        }
    }

    /**
     * Releases audio focus when playback stops.
     */
    fun abandonAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passes the same request object used for requesting, since abandoning matches on
                // that request.
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("Deprecation")
                audioManager.abandonAudioFocus(focusListener)
            }
            // Reached only if the abandon call did not throw; otherwise focusHeld keeps its old
            // value.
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
            // Only PLAYING or PAUSED is reported from here; STOPPED appears only in the initial
            // state.
            val state = if (isPlaying) {
                PlaybackStateCompat.STATE_PLAYING
            } else {
                PlaybackStateCompat.STATE_PAUSED
            }

            // Position is always 0 at speed 1, so controllers show no progress.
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
    fun readPlayerStatus(): String {
        val status = playbackService.activeGroup.value
        return status
    }
}
