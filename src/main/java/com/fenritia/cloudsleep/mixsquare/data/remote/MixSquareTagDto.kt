/*
 * Tag record in which every field defaults to zero or an empty string.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareTagDto(
    val tagId: Int = 0,
    val name: String = "",
    val tagType: String = "",
    val status: String = "",
    val sortOrder: Int = 0,
)
