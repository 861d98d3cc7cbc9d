/*
 * Cover upload result record; every field is non-null, defaulting to an empty string or zero.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareCoverUploadResponseDto(
    val uploadId: String = "",
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val mimeType: String = "",
    val sizeBytes: Long = 0
)
