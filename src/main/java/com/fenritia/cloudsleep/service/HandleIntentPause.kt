/*
 * Pauses the given group when a group id is set, otherwise calls pauseAll.
 */
package com.fenritia.cloudsleep.service

internal suspend fun AudioPlaybackService.handleIntentPause(activeGroup: String?) {
    if (activeGroup != null) pauseAllForGroup(activeGroup, true) else pauseAll()
}
