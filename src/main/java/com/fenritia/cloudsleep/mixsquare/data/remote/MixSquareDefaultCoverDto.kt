/*
 * Describes one default cover image: id, url, pixel size, mime type, byte size, status and sort
 * position.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareDefaultCoverDto(
    val defaultCoverId: Int = 0,
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val mimeType: String = "",
    val sizeBytes: Long = 0L,
    val status: String = "",
    val sortOrder: Int = 0,
)
