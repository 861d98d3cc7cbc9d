/*
 * Produces a playable plaintext file for a remote audio item, either by reusing a fresh cache or
 * by downloading, verifying and decrypting a new copy. The flow is: check access, resolve the
 * cache paths, fetch a download descriptor from AudioRepository and map its status codes to error
 * kinds, then validate the resource version for user-origin items. On a download, the encrypted
 * bytes go to a temp file and are decrypted into a second temp file, and a metadata temp file is
 * written. All three are then renamed into place. The space reservation is released and the temp
 * files are deleted in every outcome.
 */
package com.fenritia.cloudsleep.audio

import android.content.Context
import android.util.Base64
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioOrigin
import java.io.File
import java.util.concurrent.CancellationException
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

internal suspend fun performPrepareAudio(
    item: AudioItemBean,
    enforceMembership: Boolean,
    access: RemoteAccessContext,
    auth: RemoteAudioAuthorization,
    context: Context
): AudioLoadResult {
    if (!RemoteAudioDiagnostics.checkAccess(item, enforceMembership, access, auth)) {
        throw RemoteAudioPrepareException(RemoteAudioErrorKind.FORBIDDEN, "当前用户无权播放该音频")
    }
    // This is a var because the paths are resolved again once the server reports a different
    // resource version.
    var paths = AudioFileConfig.resolvePaths(context, item, auth.userId)
    // The parent directories must exist because the temp files are later created inside them.
    paths.plainFile.parentFile?.mkdirs()
    paths.encryptedFile.parentFile?.mkdirs()
    paths.metaFile.parentFile?.mkdirs()
    val cacheIsFresh = AudioFileConfig.isCacheFresh(paths, item)
    // User-origin items with a postId skip the first cache return, so their download descriptor
    // and version are always checked, even when the cache is fresh.
    val userEntityAsset = item.originType == AudioOrigin.USER
        && !item.postId.isNullOrBlank()
    if (cacheIsFresh && !userEntityAsset) {
        return AudioLoadResult(paths.plainFile, false)
    }
    val rawToken = when (access) {
        RemoteAccessNone -> null
        is RemoteAccessTicket -> access.token
        is AudioPlaybackRequest -> access.token
    }
    // A whitespace-only token becomes null, so the fetch is made without a ticket.
    val token = rawToken?.trim()?.takeIf { it.isNotEmpty() }
    val downloadResponse = AudioRepository.fetchAudioDownload(
        assetId = item.audioId.toString(),
        ticketToken = token
    )
    val downloadBody = downloadResponse.body
    // The 401 and 403 checks run before the generic check, so these codes map to AUTH and
    // FORBIDDEN instead of DOWNLOAD.
    if (downloadResponse.code == 401) {
        throw RemoteAudioPrepareException(kind = RemoteAudioErrorKind.AUTH, message = "请先登录后再播放该会员音频")
    }
    if (downloadResponse.code == 403) {
        throw RemoteAudioPrepareException(kind = RemoteAudioErrorKind.FORBIDDEN, message = "开通会员后可播放该音频")
    }
    if (downloadResponse.code != 200 || downloadBody == null) {
        throw RemoteAudioPrepareException(kind = RemoteAudioErrorKind.DOWNLOAD, message = downloadResponse.message.ifBlank { "资源下载失败" })
    }
    val encryption = downloadBody.encryption
        ?: throw RemoteAudioPrepareException(kind = RemoteAudioErrorKind.DOWNLOAD, message = "下载参数缺失")
    if (downloadBody.downloadUrl.isBlank()) {
        throw RemoteAudioPrepareException(kind = RemoteAudioErrorKind.DOWNLOAD, message = "下载参数缺失")
    }
    if (item.originType == AudioOrigin.USER) {
        // When ownerCacheScope is blank, the versions must match exactly: assetVersion 3 with
        // resourceVersion 3 passes, and with 4 it fails. Otherwise the server version only has to
        // reach the minimum from AudioFileWriter.
        val minVersionOk = downloadBody.audioId == item.audioId.toString() && downloadBody.resourceVersion > 0 &&
            if (item.originType == AudioOrigin.USER && item.ownerCacheScope.isNullOrBlank()) {
                item.assetVersion == downloadBody.resourceVersion.toLong()
            } else {
                downloadBody.resourceVersion >= AudioFileWriter.minResourceVersion(item)
            }
        if (!minVersionOk) {
            throw RemoteAudioPrepareException(kind = RemoteAudioErrorKind.DOWNLOAD, message = "作品声音资源版本不匹配")
        }
    }
    // A fresh cache that already matches the server version is reused, but only after access is
    // checked again.
    if (cacheIsFresh && downloadBody.resourceVersion == paths.resourceVersion) {
        if (!RemoteAudioDiagnostics.checkAccess(item, enforceMembership, access, auth)) {
            throw RemoteAudioPrepareException(RemoteAudioErrorKind.FORBIDDEN, "播放权限已变化")
        }
        return AudioLoadResult(paths.plainFile, false)
    }
    if (downloadBody.resourceVersion != paths.resourceVersion) {
        // Mutating item.resourceVersion makes resolvePaths return the locations for the new
        // version, and the metadata later records paths.resourceVersion.
        item.resourceVersion = downloadBody.resourceVersion
        paths = AudioFileConfig.resolvePaths(context, item, auth.userId)
    }
    // This file is created before the try block, so the finally block deletes it even if the space
    // reservation fails.
    val tempEncrypted = File.createTempFile("download_", ".part", paths.encryptedFile.parentFile)
    var tempPlain: File? = null
    var tempMeta: File? = null
    // The flag becomes true only after reserveSpace returns. The finally block therefore removes
    // the pendingSizes entry only when this call made the reservation.
    var ownsReservation = false
    try {
        AudioFileConfig.reserveSpace(context, downloadBody.encryptedSizeBytes, paths.encryptedFile, paths.plainFile)
        ownsReservation = true
        tempPlain = File.createTempFile("plain_", ".part", paths.plainFile.parentFile)
        tempMeta = File.createTempFile("meta_", ".part", paths.metaFile.parentFile)
        val request = Request.Builder().url(downloadBody.downloadUrl).get().build()
        // The coroutineScope supplies the scope that the progress callbacks receive: stage 0 is
        // the download and stage 1 is the decryption.
        coroutineScope {
            // execute() blocks the thread, which relies on the caller running this function on the
            // IO dispatcher.
            RemoteHttp.client.newCall(request).execute().use { networkResponse ->
                if (!networkResponse.isSuccessful) {
                    throw RemoteAudioPrepareException(
                        kind = RemoteAudioErrorKind.DOWNLOAD,
                        message = "下载失败: ${networkResponse.code}"
                    )
                }
                val networkBody = networkResponse.body
                    ?: throw RemoteAudioPrepareException(
                        kind = RemoteAudioErrorKind.DOWNLOAD,
                        message = "下载结果不是二进制数据"
                    )
                networkBody.byteStream().use { input ->
                    AudioFileWriter.writeStream(
                        input = input,
                        output = tempEncrypted,
                        expectedSize = downloadBody.encryptedSizeBytes,
                        sha256 = downloadBody.encryptedSha256,
                        onProgress = RemoteAudioProgressCallback(this, 0)
                    )
                }
            }
            RemoteAudioDiagnostics.logEvent("download-verified", item.audioId)
            // The finally block below zeroes the key bytes whether decryption succeeds or throws.
            val keyBytes = Base64.decode(encryption.keyBase64, Base64.DEFAULT)
            try {
                val ivBytes = Base64.decode(encryption.ivBase64, Base64.DEFAULT)
                AudioFileWriter.decryptFile(
                    input = tempEncrypted,
                    output = tempPlain!!,
                    keyBytes = keyBytes,
                    ivBytes = ivBytes,
                    expectedSize = downloadBody.audioSizeBytes,
                    onProgress = RemoteAudioProgressCallback(this, 1)
                )
            } finally {
                keyBytes.fill(0)
            }
            RemoteAudioDiagnostics.logEvent("decrypt-verified", item.audioId)
            // Cancellation is checked after the costly decrypt and before anything is committed to
            // the cache paths.
            currentCoroutineContext().ensureActive()
            // Access is checked a third time because permission may have changed during the
            // download.
            if (!RemoteAudioDiagnostics.checkAccess(item, enforceMembership, access, auth)) {
                throw RemoteAudioPrepareException(RemoteAudioErrorKind.FORBIDDEN, "播放权限已变化")
            }
            val meta = RemoteAudioCacheMeta(
                audioId = item.audioId.toString(),
                originType = item.originType,
                assetVersion = item.assetVersion,
                ownerCacheScope = item.ownerCacheScope,
                authorizationScope = auth.userId,
                appUri = item.appUri,
                resourceVersion = paths.resourceVersion.toLong(),
                originalPath = paths.plainFile.absolutePath,
                encryptedPath = paths.encryptedFile.absolutePath,
                updatedAtMs = System.currentTimeMillis()
            )
            tempMeta!!.writeText(AudioFileConfig.gson.toJson(meta))
            currentCoroutineContext().ensureActive()
            // The encrypted file and the plain file are moved into place before the metadata, so
            // the metadata lands last. A failed rename is wrapped as CORRUPT by the catch block.
            if (!tempEncrypted.renameTo(paths.encryptedFile)) {
                throw IllegalStateException("无法保存音频密文缓存")
            }
            if (!tempPlain!!.renameTo(paths.plainFile)) {
                throw IllegalStateException("无法保存音频缓存")
            }
            if (!tempMeta!!.renameTo(paths.metaFile)) {
                throw IllegalStateException("无法保存音频缓存信息")
            }
        }
        return AudioLoadResult(paths.plainFile, true)
    } catch (error: Throwable) {
        // Cancellation and the function's own errors pass through unchanged. Any other failure
        // becomes CORRUPT, and a GCM tag mismatch gets its own message.
        if (error is CancellationException) throw error
        if (error is RemoteAudioPrepareException) throw error
        throw RemoteAudioPrepareException(
            kind = RemoteAudioErrorKind.CORRUPT,
            message = if (error is AEADBadTagException) "AES-GCM 解密失败" else "音频资源准备失败",
            cause = error
        )
    } finally {
        if (ownsReservation) {
            synchronized(AudioFileConfig.cacheLock) {
                AudioFileConfig.pendingSizes.remove(paths.encryptedFile.absolutePath)
            }
        }
        // After successful renames, nothing exists at the temp paths, so these deletes only clear
        // leftovers from a failure.
        tempEncrypted.delete()
        tempPlain?.delete()
        tempMeta?.delete()
    }
}
