/*
 * Loads the trimmed user name for the given id, or blank when none is found. It applies the name
 * only if that id is still the current user, then calls resetState(false) when attached and idle.
 */
package com.fenritia.cloudsleep.sleepmonitor

import com.fenritia.cloudsleep.database.user.UserInfoLocalModel

internal suspend fun SleepMonitorFragment.updateDisplayName(currentDisplayNameUserId: String) {
    val value =
        UserInfoLocalModel()
            .getByUserId(currentDisplayNameUserId)
            ?.userName
            ?.trim()
            .orEmpty()
    if (currentUserId == currentDisplayNameUserId) {
        displayName = value
        if (isAdded && !isRunning) {
            resetState(false)
        }
    }
}
