/*
 * Gives the parallel first-page load a child coroutine scope, so it returns only after both the
 * draft and remote loads complete.
 */
package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineResponseDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import kotlinx.coroutines.coroutineScope

internal suspend fun MixSquareMineStore.loadFirstPageResponse(
    scope: String,
    setNextDrafts: (List<MixSquareLocalDraft>) -> Unit,
): MixSquareMineResponseDto {
    return coroutineScope {
        awaitFirstPageResponse(this, scope, setNextDrafts)
    }
}
