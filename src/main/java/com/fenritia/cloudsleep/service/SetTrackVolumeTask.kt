/*
 * Sets one track's volume through the bound playback service, passing the owner's playbackKey. Any
 * other failure is logged and reported instead of thrown.
 */
package com.fenritia.cloudsleep.service

import android.util.Log
import java.util.concurrent.CancellationException

private class SetTrackVolumeTask(
    private val owner: AudioTrackCommands,
    private val trackId: String,
    private val volume: Float
) {
    suspend fun run() {
        try {
            // If there is no service binder, it returns silently and nothing is logged or
            // reported.
            val binder = owner.serviceProvider() ?: return

            binder.actions.execute { service ->
                service.setTrackVolume(trackId, volume, owner.playbackKey)
            }
        } catch (e: Exception) {
            // Cancellation is passed on instead of being reported.
            if (e is CancellationException) throw e
            Log.e(owner.logTag, "Error setting track volume: $trackId", e)
            // The message can be null, and then the report shows "null".
            owner.errorReporter.report("Error setting track volume: ${e.message}")
        }
    }
}
