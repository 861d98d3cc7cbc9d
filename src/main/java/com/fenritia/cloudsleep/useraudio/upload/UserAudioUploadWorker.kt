/*
 * Drains one batch of an owner's pending outbox rows as a WorkManager coroutine job. The owner id
 * comes from input data, and the job stops with success unless it matches the logged-in user.
 * Active rows then go to UserAudioBatchRunner with a UserAudioOutboxItemProcessor. Ids the
 * processor records as uploaded are marked in the cached library of the same owner. The batch
 * outcome selects retry or success, and a successful batch with rows left enqueues a follow-up
 * run.
 */
package com.fenritia.cloudsleep.useraudio.upload

import com.fenritia.cloudsleep.utils.UserSession as CurrentUserIdProvider
import android.content.Context
import androidx.annotation.Keep
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenritia.cloudsleep.mixsquare.mine.DraftStoreAdapter
import com.fenritia.cloudsleep.useraudio.data.UserAudioDatabases
import com.fenritia.cloudsleep.utils.UserSession
import outbox.OutboxStates

@Keep
class UserAudioUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val workerOwnerUserId = inputData.getString("owner_user_id")?.trim().orEmpty()
        // A missing or blank id ends in success rather than failure, so WorkManager does not rerun
        // a job that names no owner.
        if (workerOwnerUserId.isBlank()) {
            return Result.success()
        }

        val currentOwnerUserId =
            (if (UserSession.isLoggedIn()) CurrentUserIdProvider.currentUserId() else null).orEmpty()
        // When logged out the current id is empty, which never equals the non-blank worker id, so
        // the job ends here.
        if (currentOwnerUserId != workerOwnerUserId) {
            return Result.success()
        }

        val dao = UploadDatabases.outboxDao(applicationContext)
        val nextRows = dao.listBatch(workerOwnerUserId, OutboxStates.active)
        if (nextRows.isEmpty()) {
            return Result.success()
        }

        val repository = UserAudioDatabases.repository(applicationContext)
        val processor = UserAudioOutboxItemProcessor(
            outboxDao = dao,
            draftStore = DraftStoreAdapter(applicationContext),
            currentOwnerId = { CurrentUserIdProvider.currentUserId().takeIf { UserSession.isLoggedIn() } },
            bindAsset = UserAudioOutboxItemProcessor.production(repository),
        )

        val batchOutcome = UserAudioBatchRunner(processor, UploadQueue.Companion::isOwnerCurrent)
            .runBatch(workerOwnerUserId, nextRows)

        // Push the items uploaded in this batch into the cached library of the same owner.
        val uploadedItemIds = processor.uploadedItemIds.toSet()
        if (uploadedItemIds.isNotEmpty() && UploadQueue.isOwnerCurrent(workerOwnerUserId)) {
            val currentRepository = UserAudioDatabases.repository(applicationContext)
            val library = currentRepository.cachedLibrary()
                ?.takeIf { it.ownerUserId == workerOwnerUserId }
            if (library != null) {
                currentRepository.markUploaded(library, uploadedItemIds)
            }
        }

        return when (batchOutcome) {
            UserAudioBatchRunOutcome.RETRY -> Result.retry()
            // Success rather than retry, so the job is not rerun for an owner who is no longer
            // current.
            UserAudioBatchRunOutcome.OWNER_CHANGED -> Result.success()
            UserAudioBatchRunOutcome.SUCCESS -> {
                // Counts again after the batch: if 3 active rows remain and the owner is still
                // current, a new job is enqueued instead of looping here.
                val remainingCount = dao.countByStates(workerOwnerUserId, OutboxStates.active)
                if (remainingCount > 0 && UploadQueue.isOwnerCurrent(workerOwnerUserId)) {
                    UploadQueue(applicationContext).enqueue(workerOwnerUserId)
                }
                Result.success()
            }
        }
    }
}
