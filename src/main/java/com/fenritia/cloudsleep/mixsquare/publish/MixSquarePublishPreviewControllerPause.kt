/*
 * Clears the store's preview flag and, for the current generation only, shows PAUSED.
 */
package com.fenritia.cloudsleep.mixsquare.publish

internal suspend fun MixSquarePublishPreviewController.pause(generation: Long) {
    (serviceProvider() as PreviewSyncService?)?.store?.setFlag(
        "MIX_SQUARE_PUBLISH_PREVIEW",
        false
    )
    // A stale call still clears the flag.
    if (generation == this.generation) {
        uiState.value = uiState.value.copy(
            phase = MixSquarePublishPreviewPhase.PAUSED
        )
    }
}
