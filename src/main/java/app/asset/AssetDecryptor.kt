package app.asset

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AssetDecryptor {
    // Encrypted assets start with this marker, followed by a 16-byte IV and the AES/CBC payload
    val header = "WHALUXASSET".toByteArray(Charsets.UTF_8)
    var key: String = ""

    init {
        key = "YOUR_ASSET_KEY"
    }

    fun readEncryptedAsset(context: Context, path: String): ByteArray {
        return context.assets.open(path).use { input ->
            val headerBuffer = ByteArray(header.size)
            val read = input.read(headerBuffer)
            // Only an exact header match counts as encrypted; a shorter or different start means
            // the asset is treated as plain data.
            if (read == header.size && headerBuffer.contentEquals(header)) {
                val iv = ByteArray(16)
                val ivRead = input.read(iv)
                require(ivRead == 16) { "Invalid encrypted asset, missing IV: $path" }
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                    // The key string is hashed with SHA-256, giving 32 bytes, so AES-256 is used
                    // whatever the string's length.
                    val keySpec = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
                    init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
                }
                val cis = CipherInputStream(input, cipher)
                cis.use { it.readBytes() }
            } else {
                val out = ByteArrayOutputStream()
                // The bytes already read while checking the header belong to a plain asset and
                // must be written back first.
                if (read > 0) out.write(headerBuffer, 0, read)
                // A read of -1 means the asset is empty, so an empty array is returned.
                if (read != -1) input.copyTo(out)
                out.toByteArray()
            }
        }
    }
    fun getDecryptedAssetFile(context: Context, assetPath: String): File {
        val cacheDir = File(context.cacheDir, "assets_dec").apply { mkdirs() }
        // Slashes become underscores so nested paths map to one flat file, e.g. "a/b.bin" to
        // "a_b.bin".
        val file = File(cacheDir, assetPath.replace('/', '_'))
        // A zero-length file counts as missing and is rebuilt.
        if (file.exists() && file.length() > 0L) return file
        // Interning gives every caller in this process the same String for a path, so they all
        // lock on one monitor.
        val lock = file.absolutePath.intern()
        synchronized(lock) {
            // Checked again because another thread may have written the file while this one
            // waited.
            if (file.exists() && file.length() > 0L) return file
            // The output goes to a temp file and is renamed at the end, so a partial write never
            // appears under the final name.
            val tmp = File.createTempFile(file.name, ".tmp", cacheDir)
            try {
                context.assets.open(assetPath).use { input ->
                    val headerBuffer = ByteArray(header.size)
                    val read = input.read(headerBuffer)
                    val encrypted = read == header.size && headerBuffer.contentEquals(header)
                    FileOutputStream(tmp).use { output ->
                        if (encrypted) {
                            val iv = ByteArray(16)
                            val ivRead = input.read(iv)
                            require(ivRead == 16) { "Invalid encrypted asset, missing IV: $assetPath" }
                            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                                val keySpec = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
                                init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
                            }
                            CipherInputStream(input, cipher).use { it.copyTo(output) }
                        } else {
                            if (read > 0) output.write(headerBuffer, 0, read)
                            if (read != -1) input.copyTo(output)
                        }
                    }
                }
                if (file.exists() && !file.delete()) throw IllegalStateException("Failed to replace cached asset: $assetPath")
                if (!tmp.renameTo(file)) throw IllegalStateException("Failed to persist decrypted asset: $assetPath")
            } catch (e: Exception) {
                // Both files are removed so the next call rebuilds from scratch.
                tmp.delete(); file.delete(); throw e
            } finally {
                if (tmp.exists()) tmp.delete()
            }
        }
        return file
    }
}
