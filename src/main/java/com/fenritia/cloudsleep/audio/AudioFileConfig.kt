package com.fenritia.cloudsleep.audio

import android.content.Context
import app.asset.AssetDecryptor
import com.fenritia.cloudsleep.models.AudioItemBean
import com.google.gson.Gson
import java.io.File

/** Where one remote sound is cached for one account: the playable file, the download and the meta. */
data class RemoteAudioPaths(
    val plainFile: File,
    val encryptedFile: File,
    val metaFile: File,
    val resourceVersion: Int,
    val userId: String,
)

/** How the remote audio cache names its files: `<origin>_<audio id>_v<version>` under a directory. */
data class RemoteAudioCacheSettings(val directoryName: String = "remote_audio") {
    fun stem(item: AudioItemBean): String = "${item.originType.name.lowercase()}_${item.audioId}"
}

/**
 * The app's sound files: a sound shipped in the app (`audio/...`) is its decrypted asset; any other
 * is downloaded once from the backend into the remote audio cache (files/remote_audio, one directory
 * an account and owner scope, a file a resource version) and read from there afterwards.
 */
object AudioFileConfig {
    val gson = Gson()
    val settings = RemoteAudioCacheSettings()
    val cacheLock = Any()

    /** Bytes promised to downloads under way, by their target file. */
    val pendingSizes = mutableMapOf<String, Long>()

    suspend fun load(context: Context, item: AudioItemBean, enforceMembership: Boolean, request: RemoteAccessContext): AudioLoadResult {
        if (item.appUri.startsWith("audio/")) return AudioLoadResult(AssetDecryptor.getDecryptedAssetFile(context, item.appUri), false)
        return prepareAudioResult(context, item, enforceMembership, request, RemoteAudioAuthorization())
    }

    suspend fun getAudioFile(context: Context, item: AudioItemBean): File = load(context, item, true, RemoteAccessNone).file

    fun resolvePaths(context: Context, item: AudioItemBean, userId: String): RemoteAudioPaths {
        val scope = (item.ownerCacheScope?.takeIf { it.isNotBlank() } ?: "user-${userId.ifBlank { "guest" }}")
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val dir = File(File(context.filesDir, settings.directoryName), scope)
        val version = item.resourceVersion ?: AudioFileWriter.minResourceVersion(item)
        val stem = "${settings.stem(item)}_v$version"
        return RemoteAudioPaths(File(dir, "$stem.audio"), File(dir, "$stem.enc"), File(dir, "$stem.meta.json"), version, userId)
    }

    /** Whether the cached file is this account's copy of this version of [item], as its meta says. */
    fun isCacheFresh(paths: RemoteAudioPaths, item: AudioItemBean): Boolean {
        if (!paths.metaFile.isFile) return false
        val meta = runCatching { gson.fromJson(paths.metaFile.readText(), RemoteAudioCacheMeta::class.java) }.getOrNull() ?: return false
        return meta.cachedOriginal(item, paths.userId, paths.resourceVersion.toLong(), paths.plainFile, paths.encryptedFile) != null
    }

    /** Holds [size] bytes for a download (twice: the download and its decrypted copy), or refuses it. */
    fun reserveSpace(context: Context, size: Long, encrypted: File, plain: File) {
        synchronized(cacheLock) {
            val needed = size.coerceAtLeast(0L) * 2
            val free = context.filesDir.usableSpace - pendingSizes.values.sum()
            if (needed > free) throw RemoteAudioPrepareException(RemoteAudioErrorKind.DOWNLOAD, "存储空间不足")
            pendingSizes[encrypted.absolutePath] = needed
        }
    }

    fun deleteQuietly(file: File) {
        runCatching { file.delete() }
    }
}
