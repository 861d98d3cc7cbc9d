package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareMineResponseDto
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads local drafts and the remote first page in parallel; a local failure is ignored, a remote one is rethrown.
internal suspend fun MixSquareMineStore.awaitFirstPageResponse(
    coroutineScope: CoroutineScope,
    scope: String,
    setNextDrafts: (List<MixSquareLocalDraft>) -> Unit,
): MixSquareMineResponseDto {
    val localDeferred = coroutineScope.async { loadLocalDrafts(scope) }
    val remoteDeferred = coroutineScope.async { loadRemoteFirstPage() }

    // Drafts are set only after the local load finishes, while the remote load keeps running; a
    // failed local load leaves them unchanged.
    localDeferred.await().getOrNull()?.let { localDrafts ->
        setNextDrafts(localDrafts)
    }

    // A remote failure is rethrown here, after drafts may already be set.
    return remoteDeferred.await().getOrThrow()
}
