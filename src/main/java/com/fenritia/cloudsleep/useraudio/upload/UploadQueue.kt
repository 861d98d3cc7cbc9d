package com.fenritia.cloudsleep.useraudio.upload

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioRemoteDataSource
import com.fenritia.cloudsleep.useraudio.selection.SelectionItem
import com.fenritia.cloudsleep.utils.UserSession
import outbox.OutboxStates
import useraudiostore.UploadTask
import java.util.UUID

/** The user-audio store's upload outbox. */
object UploadDatabases {
    fun outboxDao(context: Context) = useraudiostore.UserAudioStoreDatabase.getInstance(context).uploadTaskDao()
}

/**
 * Each account's uploads: the outbox rows and the one chain of [UserAudioUploadWorker] runs
 * (WorkManager unique work per owner) that sends them.
 */
class UploadQueue(context: Context) {
    private val app = context.applicationContext
    private val dao get() = UploadDatabases.outboxDao(app)

    /** Starts a run for [owner] after any run under way. */
    fun enqueue(owner: String) {
        val request = OneTimeWorkRequestBuilder<UserAudioUploadWorker>()
            .setInputData(workDataOf("owner_user_id" to owner))
            .build()
        WorkManager.getInstance(app).enqueueUniqueWork(workName(owner), ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /** Puts the named files into [owner]'s outbox, each with its own idempotency key, and starts sending. */
    suspend fun submit(owner: String, items: List<SelectionItem>) {
        val now = System.currentTimeMillis()
        items.forEachIndexed { i, item ->
            val file = item.data
            dao.insert(
                UploadTask(
                    outboxId = UUID.randomUUID().toString(), ownerUserId = owner, sourceUri = file.uri,
                    persistedPermissionFlags = file.flags.toLong(), sourceMimeType = file.mimeType,
                    sourceFileName = file.fileName, sourceSizeBytes = file.sizeBytes, durationMs = file.durationMs,
                    requestedName = item.name, idempotencyKey = file.idempotencyKey.ifBlank { UUID.randomUUID().toString() },
                    uploadProtocol = "direct", state = OutboxStates.QUEUED, createdAt = now + i, updatedAt = now + i,
                ),
            )
        }
        enqueue(owner)
    }

    /** Marks a row still to be sent as cancelled; an audio the server already made for it is deleted. */
    suspend fun cancelUpload(taskId: String) {
        val task = dao.get(taskId)?.takeIf { it.state in OutboxStates.active } ?: return
        dao.update(task.copy(state = OutboxStates.CANCELLED, updatedAt = System.currentTimeMillis()))
        task.assetId?.let { runCatching { UserAudioRemoteDataSource().delete(it) } }
    }

    /** Sends a failed row again. */
    suspend fun retry(taskId: String) {
        val task = dao.get(taskId)?.takeIf { it.state == OutboxStates.FAILED } ?: return
        dao.update(task.copy(state = OutboxStates.QUEUED, errorCode = null, updatedAt = System.currentTimeMillis()))
        enqueue(task.ownerUserId)
    }

    /** Stops [owner]'s run under way; what is left to send starts again in a new run. */
    suspend fun remove(owner: String) {
        WorkManager.getInstance(app).cancelUniqueWork(workName(owner))
        if (dao.countByStates(owner, OutboxStates.active) > 0 && isOwnerCurrent(owner)) enqueue(owner)
    }

    /** Drops [owner]'s finished rows (sent or cancelled) from the outbox. */
    suspend fun forget(owner: String) = dao.deleteByStates(owner, listOf(OutboxStates.UPLOADED, OutboxStates.CANCELLED))

    companion object {
        fun workName(owner: String) = "user_audio_upload_$owner"

        /** Whether [owner] is the signed-in account. */
        fun isOwnerCurrent(owner: String): Boolean = UserSession.isLoggedIn() && UserSession.currentUserId() == owner
    }
}
