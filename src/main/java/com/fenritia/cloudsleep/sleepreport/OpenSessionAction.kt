/*
 * Moves the report to the day of one sleep session looked up for the current user, then rebuilds
 * the view if the fragment still has one.
 */
package com.fenritia.cloudsleep.sleepreport

import com.fenritia.cloudsleep.sleepmonitor.db.AppDatabase

internal class OpenSessionAction(
    private val fragment: SleepReportFragment,
    private val sessionId: String
) {

    suspend fun run() {
        val userId = AppDatabase.currentUserId()
        val session = fragment.databaseHolder.database()
            .findSession(sessionId, userId)
        // A missing session leaves the date unchanged, but the content is still refreshed.
        session?.let {
            // Prefer the end time, then the start time, then the creation time.
            fragment.calendar.timeInMillis = when {
                it.endTimeMillis > 0 -> it.endTimeMillis
                it.startTimeMillis > 0 -> it.startTimeMillis
                else -> it.createdAtMillis
            }
        }
        if (fragment.isAdded && fragment.view != null) {
            fragment.refreshContent()
        }
    }
}
