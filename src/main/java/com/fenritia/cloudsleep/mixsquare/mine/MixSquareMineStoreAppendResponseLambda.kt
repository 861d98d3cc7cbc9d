/*
 * Requests the page after the one in the given state from the remote API, at the store's page
 * size.
 */
package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineResponseDto

internal suspend fun MixSquareMineStore.fetchAppendPage(before: MixSquareMineState): MixSquareMineResponseDto {
    // A state at page 3 requests page 4.
    val nextPage = before.page + 1
    val response = adapter.remoteApi.fetchMine(MixSquareMineRequestDto(nextPage, pageSize))
    return response
}
