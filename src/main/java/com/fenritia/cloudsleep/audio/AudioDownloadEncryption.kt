/*
 * Holds a download's cipher name plus Base64 key and IV text.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

@Keep
data class AudioDownloadEncryption(
    val algorithm: String = "",
    val keyBase64: String = "",
    val ivBase64: String = ""
)
