/*
 * Turns a picked audio URI into a SelectionState for the upload. For file URIs, read takes the
 * name and size from the file; for other URIs, from the provider's name and size columns. A size
 * still unknown is found by reading the whole stream. The type comes from the resolver or the file
 * extension, and the length from the media metadata. Each call draws a fresh random idempotency
 * key, and a failure anywhere in read yields null.
 */
package com.fenritia.cloudsleep.useraudio.selection

import android.content.ContentResolver
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.util.UUID

/** Reads what the upload needs of a picked file from its provider: name, type, size and length. */
class AudioSelectionSource(private val resolver: ContentResolver) {

    /** The file behind [uri], or null when it can't be read. */
    fun read(uri: Uri, flags: Int): SelectionState? = runCatching {
        var name: String? = null
        var size = -1L
        // A file URI bypasses the resolver, and a path that is not a regular file makes read
        // return null.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(requireNotNull(uri.path))
            if (!file.isFile) return null
            name = file.name
            size = file.length()
        } else {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    // A null SIZE column leaves -1, so the stream gets counted below.
                    size = if (c.isNull(1)) -1L else c.getLong(1)
                }
            }
        }
        // Only a still-negative size is counted this way; a stream that can't be opened makes read
        // return null.
        if (size < 0) size = resolver.openInputStream(uri)?.use { input -> countBytes(input) } ?: return null
        val fileName = name ?: uri.lastPathSegment ?: "audio"
        val mime = resolver.getType(uri) ?: mimeOf(fileName)
        SelectionState(uri.toString(), flags, mime, fileName, size, durationOf(uri), UUID.randomUUID().toString())
    }.getOrNull()

    private fun countBytes(input: InputStream): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return total
            total += n
        }
    }

    /**
     * Gives 0 when the duration is absent, isn't a number, or the retriever throws; release runs
     * in every case.
     */
    private fun durationOf(uri: Uri): Long = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            if (uri.scheme == ContentResolver.SCHEME_FILE) retriever.setDataSource(uri.path) else {
                resolver.openFileDescriptor(uri, "r")?.use { retriever.setDataSource(it.fileDescriptor) }
            }
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            retriever.release()
        }
    }.getOrNull() ?: 0L

    /**
     * Uses the lowercased text after the last dot, so "song.MP3" gives "audio/mpeg", and a name
     * without a dot gives "application/octet-stream".
     */
    private fun mimeOf(fileName: String) = when (fileName.substringAfterLast('.', "").lowercase()) {
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "m4a", "aac" -> "audio/mp4"
        "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        else -> "application/octet-stream"
    }
}
