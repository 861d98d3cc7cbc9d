/*
 * Stops the given group when a group id is set, otherwise calls stopAll.
 */
package com.fenritia.cloudsleep.service

internal suspend fun AudioPlaybackService.handleIntentStop(activeGroup: String?) {
    if (activeGroup != null) stopAllForGroup(activeGroup) else stopAll()
}
