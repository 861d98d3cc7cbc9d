/*
 * Pushes audioSelection to the service queue; a failed or serviceless update resets playback for
 * the current generation.
 */
package com.fenritia.cloudsleep.mixsquare.publish

internal suspend fun MixSquarePublishPreviewController.update(generation: Long) {
    val updated =
        (serviceProvider() as PreviewSyncService?)?.updateQueue(audioSelection) == true
    if (generation == this.generation && !updated) {
        resetPlayback()
    }
}
