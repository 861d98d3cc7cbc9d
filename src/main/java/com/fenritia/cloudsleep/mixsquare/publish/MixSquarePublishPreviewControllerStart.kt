/*
 * Starts a preview of audioSelection, then for the current generation either enters PLAYING with a
 * fresh timer or resets playback on failure.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import kotlinx.coroutines.launch

internal suspend fun MixSquarePublishPreviewController.start(generation: Long) {
    val service = serviceProvider() as PreviewSyncService?
    if (service == null) {
        // Without a service, only the current generation resets playback.
        if (generation == this.generation) {
            resetPlayback()
        }
        return
    }
    // awaitReady runs only until ready is set; later starts reset the service instead.
    if (ready) {
        service.reset()
    } else {
        awaitReady()
        ready = true
    }
    val started = service.startPreview(audioSelection)
    // A newer session has taken over; undo what this one started.
    if (generation != this.generation) {
        service.reset()
        return
    }
    if (!started) {
        resetPlayback()
        return
    }
    uiState.value = uiState.value.copy(
        phase = MixSquarePublishPreviewPhase.PLAYING
    )
    timerJob?.cancel()
    timerJob = scope.launch { startTimer(generation) }
}
