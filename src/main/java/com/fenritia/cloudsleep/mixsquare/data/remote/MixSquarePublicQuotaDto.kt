/*
 * Public posting quota with membership flag, limit and used count; remaining stays null when
 * absent.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquarePublicQuotaDto(
    val membershipActive: Boolean = false,
    val limit: Int = 0,
    val used: Int = 0,
    val remaining: Int? = null
)
