/*
 * Holds a post id, report type and description as plain strings.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareReportRequestDto(
    val postId: String,
    val reportType: String,
    val description: String,
)
