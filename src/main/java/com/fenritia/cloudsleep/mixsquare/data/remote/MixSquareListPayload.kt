package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

/**
 * MixSquare 列表载荷：`{ "list": [...] }`。
 */
@Keep
data class MixSquareListPayload<T>(
    val list: List<T> = emptyList(),
)
