package com.fenritia.cloudsleep.timetraker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import api.BaseUrlProvider
import com.fenritia.cloudsleep.utils.UserSession
import device.DeviceIdProvider
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Sends the played time of one listening session (start of playback to its stop) to the server:
 * each saved block goes into the outbox under the account that listened, and the outbox is sent;
 * what could not be sent is left to [PlayProgressRetryWorker]. A signed-out listener's time stays
 * on the device only.
 */
internal class PlayProgressTracker(context: Context) {
    private val appContext = context.applicationContext
    private val store = SqlitePendingPlayProgressStore(appContext)
    private var sessionId = UUID.randomUUID().toString()
    private var ownerKey = UserSession.currentUserId()
    private var lastEvent: PendingPlayProgress? = null

    /** Queues [seconds] of played time that ended now, and sends the outbox. */
    suspend fun record(seconds: Long) {
        if (ownerKey.isBlank() || seconds <= 0) return
        val end = Instant.now()
        val event = PendingPlayProgress(
            eventId = UUID.randomUUID().toString(),
            sessionId = sessionId,
            deviceId = DeviceIdProvider.getDeviceId(),
            startedAt = end.minusSeconds(seconds).toString(),
            endedAt = end.toString(),
            effectiveSeconds = seconds.toInt(),
            isFinal = false,
        )
        lastEvent = event
        store.enqueue(ownerKey, event)
        upload()
    }

    /** Marks the session's last block final, sends what waits and begins the next session under the current account. */
    suspend fun finalizeProgress() {
        lastEvent?.let { store.enqueue(ownerKey, it.copy(isFinal = true)) }
        if (lastEvent != null) upload()
        lastEvent = null
        sessionId = UUID.randomUUID().toString()
        ownerKey = UserSession.currentUserId()
    }

    private suspend fun upload() {
        val url = BaseUrlProvider.url(PATH)
        PendingPlayProgressStore.set(url)
        val result = OutboxBatchCoordinator(
            uploader = NetworkPlayProgressUploader(),
            store = store,
            pendingUrlProvider = PendingPlayProgressStore::current,
            sendAnalyticsJob = RemovalCoordinator,
        ).uploadPending(url, ownerKey)
        if (result == PlayProgressUploadResult.RETRYABLE_FAILURE) scheduleRetry(appContext)
    }

    companion object {
        const val PATH = "/api/listening/play-progress"

        /** Has WorkManager send the outbox once the network is there, backing off between tries. */
        fun scheduleRetry(context: Context) {
            val request = OneTimeWorkRequestBuilder<PlayProgressRetryWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            runCatching {
                WorkManager.getInstance(context).enqueueUniqueWork("play_progress_retry", ExistingWorkPolicy.KEEP, request)
            }.onFailure { Log.w("PlayProgressTracker", "Retry not scheduled", it) }
        }
    }
}
