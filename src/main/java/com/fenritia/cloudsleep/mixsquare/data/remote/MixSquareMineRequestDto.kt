/*
 * Paging request, defaulting to page 1 with 50 items per page.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareMineRequestDto(
    val page: Int = 1,
    val pageSize: Int = 50,
)
