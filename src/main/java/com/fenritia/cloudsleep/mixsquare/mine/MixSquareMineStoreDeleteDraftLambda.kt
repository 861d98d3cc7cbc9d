/*
 * Deletes a draft for the current user in the repository, then returns a transform that updates
 * state.
 */
package com.fenritia.cloudsleep.mixsquare.mine

internal suspend fun MixSquareMineStore.deleteDraftOperation(
    draftId: String,
): (MixSquareMineState) -> MixSquareMineState {
    val deleted = adapter.draftRepository.deleteDraft(draftId, userIdProvider())
    // A rejected delete throws here, so no transform is returned.
    check(deleted) { "draft delete rejected" }
    // Drops the deleted draft from the current state.
    return { state -> state.copy(drafts = state.drafts.filterNot { it.draftId == draftId }) }
}
