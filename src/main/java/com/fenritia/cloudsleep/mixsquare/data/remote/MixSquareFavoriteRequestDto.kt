/*
 * Request body that sets whether one post is favorited or not.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareFavoriteRequestDto(
    val postId: String,
    val favorited: Boolean,
)
