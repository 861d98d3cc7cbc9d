/*
 * Resets any sync service, then releases the session only when one was held.
 */
package com.fenritia.cloudsleep.mixsquare.publish

internal suspend fun MixSquarePublishPreviewController.fail(hadSession: Boolean) {
    (serviceProvider() as PreviewSyncService?)?.reset()
    if (hadSession) {
        releaseSession()
    }
}
