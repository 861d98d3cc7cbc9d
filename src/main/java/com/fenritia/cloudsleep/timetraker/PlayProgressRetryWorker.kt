/*
 * Runs in the background under WorkManager to resend pending progress rows. It reads the current
 * pending URL, runs an outbox batch upload backed by the SQLite store, and maps the batch result
 * to a WorkManager result.
 */
package com.fenritia.cloudsleep.timetraker

import android.content.Context
import androidx.annotation.Keep
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

@Keep
internal class PlayProgressRetryWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val url = PendingPlayProgressStore.current()
        // With no pending URL there is nothing to send, so the work ends as successful.
        if (url.isBlank()) return Result.success()

        return when (
            OutboxBatchCoordinator(
            uploader = NetworkPlayProgressUploader(),
            store = SqlitePendingPlayProgressStore(applicationContext),
            pendingUrlProvider = PendingPlayProgressStore::current,
            sendAnalyticsJob = RemovalCoordinator,
            ).uploadPending(url)
        ) {
            // Both retryable and dropped outcomes make WorkManager schedule this work again.
            PlayProgressUploadResult.RETRYABLE_FAILURE,
            PlayProgressUploadResult.DROPPED_FAILURE,
                -> Result.retry()

            // An auth failure also ends as success, so this worker does not retry after a refused
            // sign-in.
            PlayProgressUploadResult.SUCCESS,
            PlayProgressUploadResult.AUTH_FAILURE,
                -> Result.success()
        }
    }
}
