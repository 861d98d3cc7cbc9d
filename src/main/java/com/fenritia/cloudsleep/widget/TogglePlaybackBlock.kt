package com.fenritia.cloudsleep.widget

import android.content.Context
import android.util.Log
import com.bumptech.glide.e
import com.bumptech.glide.f
import com.tencent.smtt.sdk.l
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioKey
import com.fenritia.cloudsleep.playback.session.PlaybackDomain
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder
import com.fenritia.cloudsleep.service.AudioService
import com.fenritia.cloudsleep.utils.UserSession
import java.util.concurrent.CancellationException

private suspend fun togglePlaybackBlock(
    shouldPlay: Boolean,
    audioService: AudioService,
    appContext: Context,
    connection: PlaybackServiceConnection
) {
    try {
        // Get active playback session to check domain
        val sessionState = PlaybackSessionHolder.currentState()
        // Falls back to lastSession so a resume can still reach a session that is no longer
        // current. Only MIX sessions count; any other domain goes to the audio service.
        val activeSession = (sessionState.currentSession ?: sessionState.lastSession)
            ?.takeIf { it.domain == PlaybackDomain.MIX }

        // Controller for mix playback, if one is set
        val podcastController = f.a

        // Both the session and the controller must be present, otherwise the audio service handles
        // the toggle.
        if (activeSession != null && podcastController != null) {
            // Route to the controller of the active mix session
            if (shouldPlay) {
                podcastController.play(activeSession)
            } else {
                podcastController.pause(true)
            }
        } else {
            // Route to the audio service
            if (!shouldPlay) {
                Log.d("WidgetServiceController", "Calling pauseAll()")
                audioService.pauseAll()
            } else {
                // Check if there are loaded tracks to resume
                if (audioService.tracks.value.isNotEmpty()) {
                    // Play current group or all tracks
                    val activeGroup = audioService.activeGroup.value
                    // A null or empty group name both mean no group, so every track is played.
                    if (activeGroup.isNullOrEmpty()) {
                        Log.d("WidgetServiceController", "No active group, calling playAll()")
                        audioService.playAll()
                    } else {
                        Log.d("WidgetServiceController", "Playing active group: $activeGroup")
                        audioService.playGroup(activeGroup)
                    }
                } else {
                    // No tracks loaded - load from persistent storage first
                    Log.d("WidgetServiceController", "No tracks loaded, loading from persistent storage...")
                    val storedTracks = e.o(
                        appContext,
                        null
                    )

                    // Nothing stored means nothing to play; the finally block still clears the
                    // flag and unbinds.
                    if (storedTracks.isEmpty()) {
                        Log.w("WidgetServiceController", "No tracks available to play")
                        // Reset playing state since we can't play anything
                        l.A(appContext, false)
                        return
                    }

                    // Load tracks into a group and play
                    val groupName = UserSession.currentGroupName()
                    Log.d("WidgetServiceController", "Adding ${storedTracks.size} tracks to group: $groupName")

                    // Turn each stored track into an AudioItemBean and add it to the group
                    for (track in storedTracks) {
                        val key = AudioKey.fromTrackId(track.trackId)
                        val audioItemBean = AudioItemBean(
                            iconUrl = track.iconUrl,
                            itemId = key.audioId,
                            description = "${track.volume}f",
                            origin = key.origin,
                            label = track.frequencyMode
                        )

                        audioService.addTrackToGroup(
                            track.trackId,
                            track.iconUrl,
                            track.volume,
                            groupName,
                            audioItemBean
                        )
                    }

                    // Try to play active group first, otherwise playAll
                    val activeGroup = audioService.activeGroup.value
                    if (activeGroup.isNullOrEmpty()) {
                        Log.d("WidgetServiceController", "No active group, calling playAll()")
                        audioService.playAll()
                    } else {
                        Log.d("WidgetServiceController", "Playing active group: $activeGroup")
                        audioService.playGroup(activeGroup)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Rethrown so cancelling the coroutine still stops it, instead of being logged and
        // swallowed like other errors.
        if (e is CancellationException) throw e
        Log.e("WidgetServiceController", "Error toggling playback", e)
    } finally {
        // Reset flags
        WidgetServiceController.isToggling = false

        // Sync state back to widget UI immediately
        val finalPlaying = audioService.isPlaying()
        // The finally block runs on every path, including the early return and cancellation, so
        // this write is always the last one. It replaces the earlier false with the service's
        // actual state.
        l.A(appContext, finalPlaying)

        // unbindService throws if the connection is no longer bound; runCatching keeps that from
        // escaping the finally block and replacing a rethrown cancellation.
        runCatching { appContext.unbindService(connection) }
    }
}
