/*
 * Pairs the draft repository with the mine remote API, and uploads one picked audio file in steps.
 * It opens or refreshes an upload session and checkpoints the audio id. It then streams the file
 * in one PUT unless recorded parts already cover its size, checkpoints the finished part, and
 * completes the session. Progress and checkpoints go out through callbacks, and completion runs
 * only after the PUT succeeds or is skipped.
 */
package com.fenritia.cloudsleep.mixsquare.mine

import android.content.Context
import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineRemoteApi
import com.fenritia.cloudsleep.mixsquare.draft.DraftCoverStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository
import android.net.Uri
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioCreateUploadRequestDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioRemoteDataSource
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadPartCheckpointDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioUploadSessionDto
import com.fenritia.cloudsleep.useraudio.selection.SelectionState
import com.fenritia.cloudsleep.useraudio.upload.UploadCheckpoint
import com.fenritia.cloudsleep.useraudio.upload.UserAudioDirectUploadException
import com.fenritia.cloudsleep.useraudio.upload.UserAudioDirectUploadFailureCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * What the mine store works on: the local drafts ([draftRepository]) and the user's posts on the
 * server ([remoteApi]). Built from a repository (the mine screen) or from a context, which opens the
 * app's database (the upload worker).
 */
class DraftStoreAdapter(
    val draftRepository: MixSquareDraftRepository,
    val remoteApi: MixSquareMineRemoteApi = MixSquareMineRemoteApi(),
) {
    /**
     * Opens the app database with all its migrations and builds the repository from its draft DAO
     * plus a cover store on the same context.
     */
    constructor(context: Context) : this(
        MixSquareDraftRepository(
            DatabaseManager.obtain(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS, context.applicationContext, 10)
                .mixSquareDraftDao(),
            DraftCoverStore(context),
        ),
    )

    /**
     * Sends one picked file for the user-audio upload worker: opens the upload session (or, with
     * [session], asks for a fresh token), reports the server's audio id, puts the file's bytes to the
     * session's direct upload target unless [checkpoint] already holds them all (reporting [onProgress]
     * as percent and the sent part through [onCheckpoint]), and completes the session.
     */
    suspend fun upload(
        selection: SelectionState,
        session: UserAudioUploadSessionDto?,
        checkpoint: UploadCheckpoint,
        onCheckpoint: suspend (UploadCheckpoint) -> Unit,
        onProgress: (Int) -> Unit,
    ): UserAudioAssetDto = withContext(Dispatchers.IO) {
        val remote = UserAudioRemoteDataSource()
        // With an existing session only a refresh is requested. Otherwise a new upload is created
        // from the selection's idempotency key, names, type, size and duration.
        val open = session?.let { remote.refreshUpload(it.sessionId) } ?: remote.createUpload(
            UserAudioCreateUploadRequestDto(
                selection.idempotencyKey, selection.name, selection.fileName, selection.mimeType,
                selection.sizeBytes, 0L, selection.durationMs,
            ),
        )
        // The audio id is checkpointed before any bytes are sent, keeping the parts already
        // recorded, so a resumed run knows the id even if the PUT fails.
        onCheckpoint(UploadCheckpoint(open.audioId, checkpoint.parts))
        // The transfer is skipped when recorded parts sum to at least the file size. For example,
        // one 5,000,000-byte part for a 5,000,000-byte file goes straight to completion.
        if (checkpoint.parts.sumOf { it.sizeBytes } < selection.sizeBytes) {
            val resolver = requireNotNull(AppContextHolder.context).contentResolver
            // The body opens the content URI only when OkHttp writes it, and each writeTo call
            // opens a fresh stream.
            val body = object : RequestBody() {
                override fun contentType() = selection.mimeType.toMediaTypeOrNull()
                // The stream must yield exactly sizeBytes bytes to match this declared length.
                override fun contentLength() = selection.sizeBytes
                override fun writeTo(sink: BufferedSink) {
                    // A thrown error and a null stream both become SOURCE_UNREADABLE.
                    val input = try {
                        resolver.openInputStream(Uri.parse(selection.uri))
                    } catch (e: Exception) {
                        null
                    } ?: throw UserAudioDirectUploadException(UserAudioDirectUploadFailureCode.SOURCE_UNREADABLE)
                    input.use {
                        val buffer = ByteArray(64 * 1024)
                        var sent = 0L
                        while (true) {
                            val read = it.read(buffer)
                            if (read < 0) break
                            sink.write(buffer, 0, read)
                            sent += read
                            // Percent is bytes sent times 100 over the size, with the size held to
                            // at least 1 to avoid dividing by zero. For example, 32,768 of 65,536
                            // bytes reports 50.
                            onProgress((sent * 100 / selection.sizeBytes.coerceAtLeast(1)).toInt())
                        }
                    }
                }
            }
            // The URL is the host string with the object key appended directly, and the session
            // token travels in X-Upload-Token.
            val request = Request.Builder().url(open.uploadHost + open.objectKey)
                .header("X-Upload-Token", open.token).put(body).build()
            // execute blocks the thread, which the IO dispatcher allows; use closes the response.
            HttpClientProvider.client.newCall(request).execute().use {
                if (!it.isSuccessful) throw UserAudioDirectUploadException(
                    when (it.code) {
                        // 401 and 403 count as a rejected token, 400 and 413 as a rejected size,
                        // and any other failure as an HTTP error. Each carries the status code.
                        401, 403 -> UserAudioDirectUploadFailureCode.TOKEN_REJECTED
                        400, 413 -> UserAudioDirectUploadFailureCode.SIZE_REJECTED
                        else -> UserAudioDirectUploadFailureCode.HTTP_ERROR
                    },
                    it.code,
                )
                // On success the whole file is recorded as part 1 with the response's ETag (empty
                // if absent), so a later run skips the PUT.
                onCheckpoint(UploadCheckpoint(open.audioId, listOf(UserAudioUploadPartCheckpointDto(1, it.header("ETag").orEmpty(), selection.sizeBytes))))
            }
        }
        // The asset returned by completing the session is the upload's result.
        remote.completeUpload(open.sessionId)
    }
}
