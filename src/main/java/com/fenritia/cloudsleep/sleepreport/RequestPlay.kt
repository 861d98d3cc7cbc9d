package com.fenritia.cloudsleep.sleepreport

import android.util.Log
import android.widget.Toast
import com.fenritia.cloudsleep.membership.MembershipGate
import com.fenritia.cloudsleep.sleepmonitor.AnalyticsTracker
import com.fenritia.cloudsleep.sleepmonitor.db.AudioClip
import java.io.File

/** Toggles playback of the current event, or starts the event's recording from a local file or the cloud. */
internal suspend fun SleepReportFragment.requestPlay(event: AudioClip) {
    val playbackGate = MembershipGate.verify(
        requireActivity(),
        "recordingPlayback",
        "sleep_report_recording_playback",
    )
    if (!playbackGate || !isAdded) return
    if (playingEventId == event.eventId) {
        if (isPreparing) {
            stopPlayback()
            return
        }
        val player = mediaPlayer ?: run {
            stopPlayback()
            return
        }
        if (player.isPlaying) {
            // Pausing runs inside runCatching, so a failure shows a toast instead of propagating.
            // The button and progress callback change only if the pause succeeds.
            val paused = runCatching { mediaPlayer?.pause() }
            if (paused.isSuccess) {
                handler.removeCallbacks(progressRunnable)
                updatePlayButton(2131887774, event.eventId)
            }
            paused.onFailure {
                Toast.makeText(requireContext(), 2131887649, Toast.LENGTH_SHORT).show()
            }
        } else {
            val resumed = runCatching { mediaPlayer?.start() }
            if (resumed.isSuccess) {
                updatePlayButton(2131887771, event.eventId)
                // Removing the callback before posting keeps only one progressRunnable queued on
                // handler.
                handler.removeCallbacks(progressRunnable)
                handler.post(progressRunnable)
            }
            resumed.onFailure {
                Toast.makeText(requireContext(), 2131887651, Toast.LENGTH_SHORT).show()
            }
        }
        return
    }
    stopPlayback()
    requestCount += 1
    // Every new start increments requestCount first, and this request's number is passed to the
    // cloud or local loader.
    val capturedRequestCount = requestCount
    val path = event.clipPath
    val uploadStatus = event.uploadStatus
    if (path.startsWith("cloud://")) {
        if (uploadStatus.equals("uploaded", ignoreCase = true) || uploadStatus.equals("cloud", ignoreCase = true)) {
            requestCloudClip(event, path.removePrefix("cloud://"), capturedRequestCount)
        } else {
            Log.w(
                "SleepReportAudio",
                "Cloud recording unavailable: uploadStatus=$uploadStatus, " +
                    "durationMs=${event.clipDurationMs}, fileSizeBytes=${event.clipFileSizeBytes}, " +
                    "hasUploadError=${event.uploadError.isNotBlank()}",
            )
            AnalyticsTracker.track(
                requireContext().applicationContext,
                "cloud_clip_playback_unavailable",
                event.sessionId,
                mapOf(
                    "uploadStatus" to uploadStatus,
                    "durationMs" to event.clipDurationMs,
                    "fileSizeBytes" to event.clipFileSizeBytes,
                    "hasUploadError" to event.uploadError.isNotBlank(),
                ),
            )
            Toast.makeText(requireContext(), 2131887656, Toast.LENGTH_SHORT).show()
        }
        return
    }

    val localFile = File(path)
    if (localFile.isFile && localFile.length() > 44L) {
        playLocalFile(event, path, capturedRequestCount)
    } else if (uploadStatus.equals("uploaded", ignoreCase = true)) {
        requestCloudClip(event, event.eventId, capturedRequestCount)
    } else {
        Toast.makeText(requireContext(), 2131887656, Toast.LENGTH_SHORT).show()
    }
}
