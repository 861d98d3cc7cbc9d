/*
 * One page of posts with a total, page fields, a more-pages flag and an optional public quota.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareMineResponseDto(
    val list: List<MixSquarePostDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 50,
    val hasMore: Boolean = false,
    val publicQuota: MixSquarePublicQuotaDto? = null,
)
