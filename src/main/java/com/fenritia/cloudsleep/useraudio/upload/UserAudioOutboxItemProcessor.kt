/*
 * Uploads one outbox row through the draft store and writes progress and part checkpoints back to
 * that row as the upload runs. process builds a selection and an optional resume session from the
 * row, then starts a writer coroutine fed by a conflated channel. The checkpoint and progress
 * callbacks both re-read and update the row under one mutex, and both first check that the owner
 * is unchanged. acceptAuthoritativeAsset binds the server asset and records its id.
 */
package com.fenritia.cloudsleep.useraudio.upload

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenritia.cloudsleep.mixsquare.mine.DraftStoreAdapter
import com.fenritia.cloudsleep.useraudio.data.UserAudioRepository
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadPartCheckpointDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadSessionDto
import com.fenritia.cloudsleep.useraudio.selection.SelectionState
import com.fenritia.cloudsleep.useraudio.selection.UserAudioSelection
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import useraudiostore.UploadTask as UploadOutboxEntity
import useraudiostore.UploadTaskDao as UploadOutboxDao

internal class UserAudioOutboxItemProcessor(
    val outboxDao: UploadOutboxDao,
    private val draftStore: DraftStoreAdapter,
    private val currentOwnerId: () -> String?,
    private val bindAsset: suspend (String, UserAudioAssetDto) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** The server's audio ids of the uploads finished by this processor. */
    val uploadedItemIds = mutableListOf<String>()

    suspend fun process(entity: UploadOutboxEntity): UserAudioAssetDto {
        val selection: SelectionState = UserAudioSelection.fromEntity(entity)
        // A row without an upload session id starts a fresh upload with a null session.
        val session = entity.uploadSessionId?.let { taskId ->
            UserAudioUploadSessionDto(
                sessionId = taskId,
                audioId = entity.assetId.orEmpty(),
                partSizeBytes = entity.partSizeBytes,
            )
        }
        return coroutineScope {
            // A conflated channel keeps only the latest percent, so a slow database write skips
            // stale values instead of queueing them, and trySend never suspends the upload.
            val progressUpdates = Channel<Int>(Channel.CONFLATED)
            // Serialises the read-then-update of the outbox row between progress and checkpoints.
            val rowLock = Mutex()
            val progressWriter = launch {
                for (percent in progressUpdates) {
                    ensureOwner(entity.ownerUserId)
                    rowLock.withLock {
                        // If the row is gone, the writer ends quietly and later percents are
                        // dropped.
                        val current = outboxDao.get(entity.outboxId) ?: return@launch
                        // Failing here fails the launched child, which cancels the enclosing
                        // coroutineScope and so the upload itself.
                        check(current.state != "CANCELLED") { "upload cancelled" }
                        // Progress stays below 100% until the upload is confirmed.
                        val uploaded = selection.sizeBytes * percent.coerceIn(0, 99) / 100L
                        outboxDao.update(
                            current.copy(
                                uploadedBytes = uploaded,
                                updatedAt = now(),
                            )
                        )
                    }
                }
            }
            try {
                draftStore.upload(
                    selection = selection,
                    session = session,
                    checkpoint = checkpointOf(entity),
                    onCheckpoint = { checkpoint ->
                        ensureOwner(entity.ownerUserId)
                        rowLock.withLock {
                            val current = outboxDao.get(entity.outboxId) ?: error("outbox removed")
                            require(current.state != "CANCELLED") { "upload cancelled" }
                            // Byte count is recomputed from the confirmed parts, replacing any
                            // progress estimate written earlier.
                            val updated = current.copy(
                                assetId = checkpoint.userAudioId,
                                partCheckpointsJson = gson.toJson(checkpoint.parts),
                                uploadedBytes = checkpoint.parts.sumOf { it.sizeBytes },
                                updatedAt = now(),
                            )
                            // An update that touches no row aborts the upload instead of losing
                            // the checkpoint.
                            require(outboxDao.update(updated) > 0)
                        }
                    },
                    onProgress = { percent -> progressUpdates.trySend(percent) },
                )
            } finally {
                // Closing ends the writer's loop so join can return. This also runs when the
                // upload throws.
                progressUpdates.close()
                progressWriter.join()
            }
        }
    }

    /**
     * The id is recorded only after bindAsset returns without throwing.
     */
    suspend fun acceptAuthoritativeAsset(entity: UploadOutboxEntity, asset: UserAudioAssetDto) {
        bindAsset(entity.ownerUserId, asset)
        uploadedItemIds += asset.audioId
    }

    /**
     * A null current owner also counts as a change.
     */
    fun ensureOwner(ownerId: String) {
        if (currentOwnerId() != ownerId) {
            throw OwnerChangedDuringUploadException()
        }
    }

    /**
     * Rebuilds the resume point from the stored asset id and parts JSON. The TypeToken keeps the
     * generic list type for Gson.
     */
    private fun checkpointOf(entity: UploadOutboxEntity): UploadCheckpoint =
        UploadCheckpoint(
            entity.assetId.orEmpty(),
            gson.fromJson<List<UserAudioUploadPartCheckpointDto>>(entity.partCheckpointsJson, PART_LIST_TYPE.type),
        )

    private class OwnerChangedDuringUploadException : IllegalStateException()

    companion object {
        private val gson = Gson()
        private val PART_LIST_TYPE = object : TypeToken<List<UserAudioUploadPartCheckpointDto>>() {}

        fun production(repository: UserAudioRepository): suspend (String, UserAudioAssetDto) -> Unit {
            // Binds only when the current identity's user id matches ownerId. Otherwise it does
            // nothing and raises no error.
            return { ownerId, asset -> repository.currentIdentity()?.takeIf { it.userId == ownerId }?.let { repository.bindIdentity(it, asset) } }
        }
    }
}
