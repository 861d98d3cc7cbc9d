/*
 * Decides whether a playback session must end after preview access changes, stopping it through
 * the current coordinator when one exists and otherwise resetting the session manager directly.
 */
package com.fenritia.cloudsleep.mixsquare.preview

import com.fenritia.cloudsleep.playback.session.MixPlaybackCoordinator
import com.fenritia.cloudsleep.playback.session.PlaybackKind
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder

/**
 * Refreshes preview access, then shuts down the current session if it is a square session.
 */
suspend fun accessChangedCheck() {
    MixSquarePreviewRepositoryHolder.controller.refresh()
    val manager = PlaybackSessionHolder.sessionManager
    val session = manager.currentSession()
    // Square content in either slot is enough; a null slot counts as not square.
    val squareSessionActive = session.primary?.kind == PlaybackKind.SQUARE ||
        session.secondary?.kind == PlaybackKind.SQUARE
    if (!squareSessionActive) return
    val serviceController = MixPlaybackCoordinator.current
    if (serviceController == null) {
        manager.reset()
    } else {
        serviceController.stop()
    }
}
