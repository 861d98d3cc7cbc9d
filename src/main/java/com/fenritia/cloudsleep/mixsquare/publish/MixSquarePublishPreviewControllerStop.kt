/*
 * Resets any service, releases a held session, and for the current generation restores a default
 * PreviewState.
 */
package com.fenritia.cloudsleep.mixsquare.publish

internal suspend fun MixSquarePublishPreviewController.stop(
    hadSession: Boolean,
    generation: Long
) {
    (serviceProvider() as PreviewSyncService?)?.reset()
    if (hadSession) {
        releaseSession()
    }
    if (generation == this.generation) {
        uiState.value = PreviewState()
    }
}
