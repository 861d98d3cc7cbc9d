package com.fenritia.cloudsleep.useraudio.upload

import com.fenritia.cloudsleep.network.error.ApiErrorKind
import com.fenritia.cloudsleep.network.error.ApiFailureException
import outbox.OutboxStates
import useraudiostore.UploadTask
import java.io.IOException
import java.util.concurrent.CancellationException

enum class UserAudioBatchRunOutcome { SUCCESS, RETRY, OWNER_CHANGED }

/** Where an upload stands: the server's audio made for it and the parts of the file it holds. */
class UploadCheckpoint(
    val userAudioId: String,
    val parts: List<com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadPartCheckpointDto>,
)

/** Why a direct upload of a file's bytes failed. */
enum class UserAudioDirectUploadFailureCode { SOURCE_UNREADABLE, TOKEN_REJECTED, SIZE_REJECTED, HTTP_ERROR, NETWORK }

/**
 * One run of the upload worker: the owner's active rows one after another. A row that the server or
 * its file refuses is marked FAILED; a network failure leaves it queued and asks for a retry; a
 * row cancelled meanwhile stays cancelled.
 */
internal class UserAudioBatchRunner(
    private val processor: UserAudioOutboxItemProcessor,
    private val isCurrent: (String) -> Boolean,
) {
    suspend fun runBatch(owner: String, rows: List<UploadTask>): UserAudioBatchRunOutcome {
        val dao = processor.outboxDao
        var retry = false
        for (row in rows) {
            if (!isCurrent(owner)) return UserAudioBatchRunOutcome.OWNER_CHANGED
            val task = dao.get(row.outboxId)?.takeIf { it.state in OutboxStates.active } ?: continue
            val started = task.copy(state = OutboxStates.UPLOADING, attemptCount = task.attemptCount + 1, updatedAt = System.currentTimeMillis())
            dao.update(started)
            try {
                val asset = processor.process(started)
                processor.acceptAuthoritativeAsset(started, asset)
                dao.get(task.outboxId)?.takeIf { it.state != OutboxStates.CANCELLED }?.let {
                    dao.update(it.copy(state = OutboxStates.UPLOADED, assetId = asset.audioId, uploadedBytes = it.sourceSizeBytes, errorCode = null, updatedAt = System.currentTimeMillis()))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isCurrent(owner)) return UserAudioBatchRunOutcome.OWNER_CHANGED
                val current = dao.get(task.outboxId) ?: continue
                if (current.state == OutboxStates.CANCELLED) continue
                val transient = e is IOException && e !is UserAudioDirectUploadException ||
                    e is UserAudioDirectUploadException && e.failureCode == UserAudioDirectUploadFailureCode.NETWORK ||
                    e is ApiFailureException && e.apiError.kind == ApiErrorKind.NETWORK
                retry = retry || transient
                val code = when (e) {
                    is UserAudioDirectUploadException -> e.failureCode.name
                    is ApiFailureException -> e.apiError.code ?: e.apiError.kind.name
                    else -> e.javaClass.simpleName
                }
                dao.update(current.copy(state = if (transient) OutboxStates.QUEUED else OutboxStates.FAILED, errorCode = code, updatedAt = System.currentTimeMillis()))
            }
        }
        return if (retry) UserAudioBatchRunOutcome.RETRY else UserAudioBatchRunOutcome.SUCCESS
    }
}
