/*
 * Plays the given group when a group id is set, otherwise calls playAll.
 */
package com.fenritia.cloudsleep.service

internal suspend fun AudioPlaybackService.handleIntentPlay(activeGroup: String?) {
    if (activeGroup != null) playAllForGroup(activeGroup) else playAll()
}
