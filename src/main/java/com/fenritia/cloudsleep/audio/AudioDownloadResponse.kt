/*
 * Carries one audio download's link, link expiry, encrypted hash and sizes, and optional
 * decryption settings, filled in by Gson.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

@Keep
data class AudioDownloadResponse(
    @field:JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    val audioId: String = "",
    val downloadUrl: String = "",
    val downloadUrlExpiresAtMs: Long = 0L,
    val encryptedSha256: String = "",
    val encryptedSizeBytes: Long = 0L,
    val audioSizeBytes: Long = 0L,
    val durationMs: Long = 0L,
    val resourceVersion: Int = 1,
    val encryption: AudioDownloadEncryption? = null
)
