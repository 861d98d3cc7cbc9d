/*
 * Hands off the start of listening-time tracking to listeningTimeTracker.
 */
package com.fenritia.cloudsleep.service

internal fun AudioPlaybackService.initializeTimeTrackerTask() {
    listeningTimeTracker.initialize()
}
