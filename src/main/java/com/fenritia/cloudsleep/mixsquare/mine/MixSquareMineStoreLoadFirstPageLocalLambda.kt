/*
 * Loads a scope's repository drafts, returning any thrown failure as a failed Result.
 */
package com.fenritia.cloudsleep.mixsquare.mine

import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft

internal suspend fun MixSquareMineStore.loadLocalDrafts(scope: String): Result<List<MixSquareLocalDraft>> = runCatching {
    adapter.draftRepository.loadDrafts(scope)
}
