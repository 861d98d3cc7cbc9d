/*
 * Cover image record: url defaults to an empty string, and every other field is nullable and
 * defaults to null.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareCoverImageDto(
    val uploadId: String? = null,
    val defaultCoverId: Int? = null,
    val url: String = "",
    val width: Int? = null,
    val height: Int? = null,
    val mimeType: String? = null,
    val sizeBytes: Long? = null
)
