package com.fenritia.cloudsleep.widget

import android.content.Context
import android.util.Log
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.service.AudioPlaybackService as AudioService
import java.util.concurrent.CancellationException

internal suspend fun togglePlaybackBlock(
    shouldPlay: Boolean,
    audioService: AudioService,
    appContext: Context,
    connection: PlaybackServiceConnection
) {
    try {
        // Route to the audio service
        if (!shouldPlay) {
            Log.d("WidgetServiceController", "Calling pauseAll()")
            audioService.pauseAll()
        } else {
            // Check if there are loaded tracks to resume
            if (audioService.playingTracks.value.isNotEmpty()) {
                // Play current group or all tracks
                val activeGroup = audioService.activeGroup.value
                // A null or empty group name both mean no group, so every track is played.
                if (activeGroup.isNullOrEmpty()) {
                    Log.d("WidgetServiceController", "No active group, calling playAll()")
                    audioService.playAll()
                } else {
                    Log.d("WidgetServiceController", "Playing active group: $activeGroup")
                    audioService.playAllForGroup(activeGroup)
                }
            } else {
                // No tracks loaded - load from persistent storage first
                Log.d("WidgetServiceController", "No tracks loaded, loading from persistent storage...")
                val storedTracks = WidgetAudioLoader.loadLastPlayedTracks(
                    appContext,
                    null
                )

                // Nothing stored means nothing to play; the finally block still clears the
                // flag and unbinds.
                if (storedTracks.isEmpty()) {
                    Log.w("WidgetServiceController", "No tracks available to play")
                    // Reset playing state since we can't play anything
                    WidgetHelper.updatePlayingState(appContext, false)
                    return
                }

                // Load tracks into a group and play; the last played tracks are the sounds
                // group's.
                val groupName = "SOUNDS"
                Log.d("WidgetServiceController", "Adding ${storedTracks.size} tracks to group: $groupName")

                // Add each stored track to the group at its own volume
                for (track in storedTracks) {
                    audioService.addTrack(
                        track.audioId.toString(),
                        track.appUri,
                        track.volume.toFloat(),
                        groupName
                    )
                }

                // Try to play active group first, otherwise playAll
                val activeGroup = audioService.activeGroup.value
                if (activeGroup.isNullOrEmpty()) {
                    Log.d("WidgetServiceController", "No active group, calling playAll()")
                    audioService.playAll()
                } else {
                    Log.d("WidgetServiceController", "Playing active group: $activeGroup")
                    audioService.playAllForGroup(activeGroup)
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
        WidgetServiceController.isBinding = false

        // Sync state back to widget UI immediately
        val finalPlaying = audioService.mixingState.value == MixingState.MIXING
        // The finally block runs on every path, including the early return and cancellation, so
        // this write is always the last one. It replaces the earlier false with the service's
        // actual state.
        WidgetHelper.updatePlayingState(appContext, finalPlaying)

        // unbindService throws if the connection is no longer bound; runCatching keeps that from
        // escaping the finally block and replacing a rethrown cancellation.
        runCatching { appContext.unbindService(connection) }
    }
}
