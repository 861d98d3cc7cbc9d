package com.fenritia.cloudsleep.service

/**
 * A null activeGroup pauses every group; otherwise only that group pauses.
 */
internal suspend fun AudioPlaybackService.handleIntentPause(activeGroup: String?) {
    if (activeGroup != null) pauseGroup(activeGroup, true) else pauseAll()
}
