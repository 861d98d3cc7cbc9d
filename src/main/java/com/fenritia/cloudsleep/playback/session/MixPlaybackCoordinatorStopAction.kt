/*
 * Hands stopping playback from the coordinator to its audio source inspector.
 */
package com.fenritia.cloudsleep.playback.session

internal suspend fun MixPlaybackCoordinator.stopAction() {
    audioSourceInspector.stopPlayback()
}
