/*
 * Like reply holding the post ID, like flag and like count, each with a default.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareLikeResponseDto(
    val postId: String = "",
    val liked: Boolean = false,
    val likeCount: Long = 0L,
)
