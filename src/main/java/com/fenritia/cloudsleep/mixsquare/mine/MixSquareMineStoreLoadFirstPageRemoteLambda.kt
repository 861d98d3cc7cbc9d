/*
 * Fetches remote page 1 at the store's page size, returning any thrown failure as a failed Result.
 */
package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineResponseDto

internal suspend fun MixSquareMineStore.loadRemoteFirstPage(): Result<MixSquareMineResponseDto> = runCatching {
    adapter.remoteApi.fetchMine(MixSquareMineRequestDto(1, pageSize))
}
