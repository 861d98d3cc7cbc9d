package com.fenritia.cloudsleep.sleepmonitor

import com.fenritia.cloudsleep.database.user.UserInfoLocalModel

private suspend fun SleepMonitorFragment.updateDisplayName(currentDisplayNameUserId: String) {
    val value =
        UserInfoLocalModel()
            .getByUserId(currentDisplayNameUserId)
            ?.displayName
            ?.trim()
            .orEmpty()
    // The name is applied only if the same user is still current. A missing name becomes empty.
    if (currentUserId == currentDisplayNameUserId) {
        displayName = value
        if (isAdded && !isRunning) {
            resetState(false)
        }
    }
}
