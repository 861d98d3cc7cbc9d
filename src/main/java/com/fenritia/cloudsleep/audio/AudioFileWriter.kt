package com.fenritia.cloudsleep.audio

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioOrigin
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Reports the bytes done of one phase (0 the download, 1 the decryption); stops when [scope] is cancelled. */
class RemoteAudioProgressCallback(private val scope: CoroutineScope, val phase: Int) : (Long) -> Unit {
    override fun invoke(bytes: Long) = scope.ensureActive()
}

/** The one HTTP client of the remote audio downloads (the app's client: file URLs carry no token). */
object RemoteHttp {
    val client get() = network.HttpClientProvider.client
}

/** Writes, checks and decrypts the remote audio cache's files. */
object AudioFileWriter {
    /** The lowest resource version [item]'s cached file may have: its asset version for a user's sound, else 1. */
    fun minResourceVersion(item: AudioItemBean): Int =
        ((if (item.originType == AudioOrigin.USER) item.assetVersion?.toInt() else null) ?: 1).coerceAtLeast(1)

    /** Copies [input] into [output]; its size and SHA-256 must be the ones the server gave. */
    fun writeStream(input: InputStream, output: File, expectedSize: Long, sha256: String, onProgress: (Long) -> Unit) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        output.outputStream().use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                out.write(buffer, 0, read)
                total += read
                onProgress(total)
            }
        }
        if (expectedSize > 0L && total != expectedSize) throw IOException("size $total, expected $expectedSize")
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (sha256.isNotBlank() && !hex.equals(sha256, ignoreCase = true)) throw IOException("sha256 mismatch")
    }

    /** AES-GCM (128-bit tag) decryption of [input] into [output]; a wrong tag throws AEADBadTagException. */
    fun decryptFile(input: File, output: File, keyBytes: ByteArray, ivBytes: ByteArray, expectedSize: Long, onProgress: (Long) -> Unit) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, ivBytes))
        var total = 0L
        output.outputStream().use { out ->
            input.inputStream().use { source ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    cipher.update(buffer, 0, read)?.let { out.write(it); total += it.size }
                    onProgress(total)
                }
            }
            cipher.doFinal().let { out.write(it); total += it.size }
        }
        if (expectedSize > 0L && total != expectedSize) throw IOException("size $total, expected $expectedSize")
    }

    /** Deletes every cached file of [item] (any account, any version) under [root]. */
    fun deleteFile(root: File, item: AudioItemBean, settings: RemoteAudioCacheSettings) {
        val stem = settings.stem(item) + "_v"
        root.listFiles()?.forEach { dir -> dir.listFiles()?.filter { it.name.startsWith(stem) }?.forEach { it.delete() } }
    }
}
