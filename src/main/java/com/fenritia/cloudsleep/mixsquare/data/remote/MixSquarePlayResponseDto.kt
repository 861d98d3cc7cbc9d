/*
 * Reply to a play report: whether this play counted, plus the post's play total.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquarePlayResponseDto(
    val postId: String = "",
    val counted: Boolean = false,
    val playCount: Long = 0L
)
