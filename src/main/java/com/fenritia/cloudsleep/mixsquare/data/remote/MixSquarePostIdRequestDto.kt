/*
 * Request body that carries a single post id, which has no default.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquarePostIdRequestDto(
    val postId: String
)
