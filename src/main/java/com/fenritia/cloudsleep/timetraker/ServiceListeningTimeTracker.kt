package com.fenritia.cloudsleep.timetraker

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import background.launchInBackground
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.player.MixingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Service-level listening time tracker that persists across UI lifecycle
 * Tracks playing time from service layer for one minute blocks
 */
class ServiceListeningTimeTracker(
    private val service: AudioPlaybackService,
    @JvmField val serviceScope: LifecycleCoroutineScope
) {
    /**
     * Every recorded amount goes through this model as seconds added to the total.
     */
    private val recordModel = SoundingTimeRecordModel()

    /** Sends the played time of this listening session to the server (the play-progress outbox). */
    internal val progressTracker = PlayProgressTracker(service)
    @JvmField
    var trackingJob: Job? = null
    @JvmField
    var wasPlaying = false
    /**
     * Start of the stretch of playback not yet written to the database. It is reset when playback
     * starts and after each saved minute.
     */
    @JvmField
    var intervalStartMillis = 0L

    // Recovery values read at initialize, before a new session can write or clear them
    private var pendingRecoveryPlaying = false
    private var pendingRecoveryStart = 0L

    // SharedPreferences for crash recovery
    val preferences: SharedPreferences by lazy {
        service.getSharedPreferences("service_listening_tracker_recovery", Context.MODE_PRIVATE)
    }

    /**
     * Initialize the tracker when service starts
     */
    fun initialize() {
        // Database setup and crash recovery run in the background, alongside the state collector
        // launched below.
        Log.d("ServiceTimeTracker", "Initializing service-level time tracker")

        pendingRecoveryPlaying = preferences.getBoolean("was_playing", false)
        pendingRecoveryStart = preferences.getLong("session_start_time", 0L)

        // Ensure database is initialized before any operations
        launchInBackground {
            recordModel.initDatabase()
            // Try to recover from any previous crash
            recoverFromCrashIfNeeded()
        }

        // Start observing all group playback states
        observeAllGroupPlaybackStates()
    }

    private fun observeAllGroupPlaybackStates() {
        serviceScope.launch {
            // 监听 SCENE 类型分组
            val sceneStates = service.groupStateFlow("SCENE")

            // 监听 SOUNDS 类型分组
            val soundsStates = service.groupStateFlow("SOUNDS")

            // 合并多个 Flow，只要有一个在播放
            combine(sceneStates, soundsStates) { sceneState, soundsState ->
                sceneState == MixingState.MIXING || soundsState == MixingState.MIXING
            }.collect(PlaybackStateCollector(this@ServiceListeningTimeTracker))
        }
    }

    /**
     * Start tracking playing time
     */
    fun startTracking() {
        // Cancelling any earlier loop keeps a single job counting minutes.
        trackingJob?.cancel()

        trackingJob = serviceScope.launch {
            // The flag is checked again after the delay because stopTracking may clear it during
            // the wait. Cancellation in delay throws an Exception subclass, so the catch below
            // also ends the loop on cancel.
            while (isActive && wasPlaying) {
                try {
                    delay(60_000L)
                    if (wasPlaying) {
                        saveCurrentInterval()
                    }
                } catch (e: Exception) {
                    Log.e("ServiceTimeTracker", "Error in tracking job", e)
                    break
                }
            }
        }
    }

    /**
     * Stop tracking playing time and save the partial interval
     */
    fun stopTracking() {
        // The flag is cleared before cancelling, so a loop past its delay skips the full-minute
        // save.
        wasPlaying = false
        trackingJob?.cancel()
        trackingJob = null
        // The recovery keys are cleared because the partial save below accounts for this session.
        preferences.edit()
            .putBoolean("was_playing", false)
            .remove("session_start_time")
            .apply()
        val save = serviceScope.launch {
            savePartialInterval()
        }
        serviceScope.launch {
            ListeningTimeAccountCoordinator.runFinish(listOf(save), progressTracker)
        }
    }

    /**
     * Save current one-minute interval to database
     */
    private suspend fun saveCurrentInterval() {
        try {
            // Each full minute adds exactly 60 seconds. If the save fails, the interval start is
            // not advanced, so a later partial save also covers that minute while the total stays
            // under an hour.
            val result = recordModel.saveOrUpdateTotalSoundingTime(60L)
            if (result.isSuccess) {
                // The recovery start time is written only after a full minute is saved. A crash
                // within the first minute therefore recovers nothing.
                intervalStartMillis = System.currentTimeMillis()
                Log.d("ServiceTimeTracker", "Saved 60 seconds to database")
                progressTracker.record(60L)

                // Save to preferences for crash recovery
                preferences.edit()
                    .putLong("session_start_time", intervalStartMillis)
                    .putBoolean("was_playing", wasPlaying)
                    .apply()
            } else {
                Log.e("ServiceTimeTracker", "Failed to save listening time interval")
            }
        } catch (e: Exception) {
            Log.e("ServiceTimeTracker", "Error saving listening time", e)
        }
    }

    /**
     * Save partial interval when stopping playback
     */
    private suspend fun savePartialInterval() {
        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - intervalStartMillis
        // Integer division truncates. For example, 150,900 ms gives 150 s, and less than 1,000 ms
        // gives 0, which is not saved.
        val seconds = elapsedTime / 1000

        // Zero, negative (clock moved back) and one-hour-or-longer spans are dropped.
        if (seconds > 0 && seconds < 3600) {
            try {
                val result = recordModel.saveOrUpdateTotalSoundingTime(seconds)
                if (result.isSuccess) {
                    Log.d("ServiceTimeTracker", "Saved partial interval: ${seconds}s")
                    progressTracker.record(seconds)
                }
            } catch (e: Exception) {
                Log.e("ServiceTimeTracker", "Error saving partial time", e)
            }
        }
    }

    /**
     * Recover from app crashes or force stops
     */
    private suspend fun recoverFromCrashIfNeeded() {
        // This local shadows the field and holds the persisted flag from the last saved minute,
        // as read at initialize.
        val wasPlaying = pendingRecoveryPlaying
        val sessionStartTime = pendingRecoveryStart

        if (wasPlaying && sessionStartTime > 0L) {
            val currentTime = System.currentTimeMillis()
            val missedTime = currentTime - sessionStartTime
            // For example, a process killed 45,000 ms after the last saved minute recovers 45 s.
            val seconds = missedTime / 1000

            // Only recover reasonable amounts (less than 1 hour)
            if (seconds > 0 && seconds < 3600) {
                try {
                    val result = recordModel.saveOrUpdateTotalSoundingTime(seconds)
                    if (result.isSuccess) {
                        Log.d("ServiceTimeTracker", "Recovered ${seconds}s from service crash")
                    }
                } catch (e: Exception) {
                    Log.e("ServiceTimeTracker", "Failed to recover crash session time", e)
                }
            }

            // Clear recovery data
            if (preferences.getLong("session_start_time", 0L) == sessionStartTime) {
                preferences.edit()
                    .putBoolean("was_playing", false)
                    .remove("session_start_time")
                    .apply()
            }
        }
    }
}
