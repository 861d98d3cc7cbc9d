/*
 * Runs an action under the coordinator's mutex while flagging that deactivation is in progress.
 */
package com.fenritia.cloudsleep.playback.session

import kotlinx.coroutines.sync.withLock

internal suspend fun MixPlaybackCoordinator.deactivateAction(action: suspend () -> Unit) {
    mutex.withLock {
        isDeactivating = true
        try {
            action()
        } finally {
            // The flag is cleared and onDeactivated runs even if the action throws.
            isDeactivating = false
            onDeactivated()
        }
    }
}
