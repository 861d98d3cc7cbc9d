/*
 * Request body that sets the like state of one post.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareLikeRequestDto(
    val postId: String,
    val liked: Boolean,
)
