/*
 * One feed page: its posts, the cursor for the next page, and whether more remain.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareFeedResponseDto(
    val list: List<MixSquarePostDto> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
