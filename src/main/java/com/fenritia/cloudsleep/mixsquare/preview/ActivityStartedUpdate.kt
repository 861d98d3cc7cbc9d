/*
 * Marks the shared preview controller active once an activity starts.
 */
package com.fenritia.cloudsleep.mixsquare.preview

suspend fun activityStartedUpdate() {
    MixSquarePreviewRepositoryHolder.controller.applyActive(active = true)
}
