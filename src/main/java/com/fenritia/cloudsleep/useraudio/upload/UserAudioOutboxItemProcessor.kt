package com.fenritia.cloudsleep.useraudio.upload

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenritia.cloudsleep.mixsquare.mine.DraftStoreAdapter
import com.fenritia.cloudsleep.useraudio.data.UserAudioRepository
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadPartCheckpointDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadSessionDto
import com.fenritia.cloudsleep.useraudio.selection.SelectionState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import outbox.UploadOutboxDao
import outbox.UploadOutboxEntity

internal class UserAudioOutboxItemProcessor(
    private val outboxDao: UploadOutboxDao,
    private val draftStore: DraftStoreAdapter,
    private val currentOwnerId: () -> String?,
    private val bindAsset: suspend (String, UserAudioAssetDto) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun process(entity: UploadOutboxEntity) {
        val selection: SelectionState = UserAudioSelection.fromEntity(entity)
        // Without a taskId no session is passed, and the stored parts are still read for the
        // checkpoint.
        val session = entity.taskId?.let { taskId ->
            val parts = gson.fromJson<List<UserAudioUploadPartCheckpointDto>>(entity.partsJson, PART_LIST_TYPE.type)
            UserAudioUploadSessionDto(
                taskId = taskId,
                userAudioId = entity.userAudioId,
                status = entity.sessionStatus,
                partSizeBytes = entity.partSizeBytes,
                uploadedParts = parts,
            )
        }
        coroutineScope {
            // CONFLATED keeps only the newest percent, so trySend never suspends the upload
            // callback and a slow database write just skips intermediate values.
            val progressUpdates = Channel<Int>(Channel.CONFLATED)
            // A throw here from ensureOwner or the cancelled check fails the scope, which cancels
            // the running upload.
            val progressWriter = launch {
                for (percent in progressUpdates) {
                    ensureOwner(entity.ownerId)
                    // A removed row stops progress writes quietly, while the checkpoint path below
                    // throws instead.
                    val current = outboxDao.get(entity.id) ?: return@launch
                    check(current.status != "CANCELLED") { "upload cancelled" }
                    // Progress stays below 100% until the upload is confirmed.
                    val uploaded = selection.sizeBytes * percent.coerceIn(0, 99) / 100L
                    outboxDao.insert(
                        current.copy(
                            bytesUploaded = uploaded,
                            updatedAt = now(),
                        )
                    )
                }
            }
            try {
                draftStore.upload(
                    selection = selection,
                    session = session,
                    checkpoint = checkpointOf(entity),
                    onCheckpoint = { checkpoint ->
                        ensureOwner(entity.ownerId)
                        val current = outboxDao.get(entity.id) ?: error("outbox removed")
                        require(current.status != "CANCELLED") { "upload cancelled" }
                        val updated = current.copy(
                            userAudioId = checkpoint.userAudioId,
                            partsJson = gson.toJson(checkpoint.parts),
                            bytesUploaded = checkpoint.parts.sumOf { it.sizeBytes },
                            updatedAt = now(),
                        )
                        require(outboxDao.insert(updated) > 0)
                    },
                    onProgress = { percent -> progressUpdates.trySend(percent) },
                )
            } finally {
                // Closing ends the writer's for-loop; without it the writer never finishes and
                // coroutineScope never returns.
                progressUpdates.close()
                // Joining makes the last progress write finish before process returns or rethrows.
                progressWriter.join()
            }
        }
    }

    suspend fun acceptAuthoritativeAsset(entity: UploadOutboxEntity, asset: UserAudioAssetDto) {
        bindAsset(entity.ownerId, asset)
    }

    fun ensureOwner(ownerId: String) {
        if (currentOwnerId() != ownerId) {
            throw OwnerChangedDuringUploadException()
        }
    }

    private fun checkpointOf(entity: UploadOutboxEntity): UploadCheckpoint =
        UploadCheckpoint(
            entity.userAudioId,
            gson.fromJson<List<UserAudioUploadPartCheckpointDto>>(entity.partsJson, PART_LIST_TYPE.type),
        )

    private class OwnerChangedDuringUploadException : IllegalStateException()

    companion object {
        private val gson = Gson()
        private val PART_LIST_TYPE = object : TypeToken<List<UserAudioUploadPartCheckpointDto>>() {}

        fun production(repository: UserAudioRepository): suspend (String, UserAudioAssetDto) -> Unit {
            // The asset is bound only while the current identity still has this ownerId; otherwise
            // nothing happens.
            return { ownerId, asset -> repository.currentIdentity()?.takeIf { it.ownerId == ownerId }?.let { repository.bindIdentity(it, asset) } }
        }
    }
}
