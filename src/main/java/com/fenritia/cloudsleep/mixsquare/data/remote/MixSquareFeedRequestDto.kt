/*
 * Feed page query with a sort key, optional tag and access-tier filters, cursor, page size
 * defaulting to 20 and session seed.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareFeedRequestDto(
    val sort: String,
    val tagId: Int? = null,
    val accessTier: String? = null,
    val cursor: String? = null,
    val pageSize: Int = 20,
    val sessionSeed: String,
)
