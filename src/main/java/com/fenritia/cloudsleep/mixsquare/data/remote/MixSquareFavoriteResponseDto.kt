/*
 * Favorite result for one post: its state, optional mix id and favorite count.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareFavoriteResponseDto(
    val postId: String = "",
    val favorited: Boolean = false,
    val mixId: String? = null,
    val favoriteCount: Long = 0L,
)
