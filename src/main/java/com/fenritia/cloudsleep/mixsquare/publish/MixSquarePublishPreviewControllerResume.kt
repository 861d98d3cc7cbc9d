/*
 * Resumes service playback; a current-generation success restarts the timer in PLAYING, and a
 * failure resets playback.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import kotlinx.coroutines.launch

internal suspend fun MixSquarePublishPreviewController.resume(generation: Long) {
    // A null service counts as a failure.
    val resumed = (serviceProvider() as PreviewSyncService?)?.resumePlayback() == true
    // A newer session has taken over; drop this result.
    if (generation != this.generation) {
        return
    }
    if (!resumed) {
        resetPlayback()
        return
    }
    uiState.value = uiState.value.copy(
        phase = MixSquarePublishPreviewPhase.PLAYING
    )
    // Cancel first so only one timer job ticks.
    timerJob?.cancel()
    timerJob = scope.launch { startTimer(generation) }
}
