/*
 * Moves the preview position forward by tickMs while this generation is current and PLAYING.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import kotlinx.coroutines.delay

internal suspend fun MixSquarePublishPreviewController.startTimer(generation: Long) {
    while (generation == this.generation &&
        uiState.value.phase == MixSquarePublishPreviewPhase.PLAYING
    ) {
        delay(tickMs)
        val duration = uiState.value.duration
        val next = uiState.value.position + tickMs
        // With tickMs 500, position 9500 and duration 10000, next is 10000, so the preview
        // completes.
        if (next >= duration) {
            complete()
            return
        }
        uiState.value = uiState.value.copy(position = next)
    }
}
