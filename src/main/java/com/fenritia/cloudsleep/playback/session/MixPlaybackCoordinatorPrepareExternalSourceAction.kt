/*
 * Hands preparation of an external source from the coordinator to its audio source inspector.
 */
package com.fenritia.cloudsleep.playback.session

internal suspend fun MixPlaybackCoordinator.prepareExternalSourceAction() {
    audioSourceInspector.prepareExternalSource()
}
