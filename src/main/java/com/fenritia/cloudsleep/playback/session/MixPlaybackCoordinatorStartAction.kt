/*
 * Makes the same state change as a non-scene pause, with fading turned off.
 */
package com.fenritia.cloudsleep.playback.session

internal suspend fun MixPlaybackCoordinator.startAction() {
    audioSourceInspector.changeState(false)
}
