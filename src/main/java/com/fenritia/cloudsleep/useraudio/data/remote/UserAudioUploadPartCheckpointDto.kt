/*
 * Holds one uploaded part's number, etag and byte size as a checkpoint.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep

@Keep
data class UserAudioUploadPartCheckpointDto(
    val partNumber: Int,
    val etag: String,
    val sizeBytes: Long,
)
