package com.fenritia.cloudsleep.mixsquare.preview

import kotlinx.coroutines.delay

suspend fun activityStoppedCheck() {
    // Deactivate only if no activity has been started again during the delay.
    delay(700L)
    // Read activeCount under the holder's lock.
    val anyActivityStarted = synchronized(MixSquarePreviewRepositoryHolder.lock) {
        MixSquarePreviewRepositoryHolder.activeCount != 0
    }
    // Zero after the wait means no activity remains started.
    if (!anyActivityStarted) {
        MixSquarePreviewRepositoryHolder.controller.applyActive(active = false)
    }
}
