/*
 * Pauses a scene through the player, or otherwise changes the inspector's state, passing the fade
 * flag to either call.
 */
package com.fenritia.cloudsleep.playback.session

internal suspend fun MixPlaybackCoordinator.pauseAction(
    scene: Boolean,
    isFadeEffect: Boolean
) {
    if (scene) {
        audioSourceInspector.player.pauseScene("SCENE", isFadeEffect)
    } else {
        audioSourceInspector.changeState(isFadeEffect)
    }
}
