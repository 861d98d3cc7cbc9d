/*
 * Finishes a tracker's progress only after earlier work ends. It joins each preceding job in list
 * order, then finalizes the tracker, and releases the tracker on every exit path.
 */
package com.fenritia.cloudsleep.timetraker

import android.util.Log
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

internal object ListeningTimeAccountCoordinator {
    suspend fun runFinish(
        preceding: List<Job>,
        tracker: PlayProgressTracker,
    ) {
        try {
            for (operation in preceding) {
                // A cancelled or failed job still counts as finished here, so finalizing goes
                // ahead.
                operation.join()
            }
            tracker.finalizeProgress()
        } catch (error: Exception) {
            // Cancellation propagates; any other failure is only logged and the crash marker is kept.
            if (error is CancellationException) throw error
            Log.e("ServiceTimeTracker", "Unable to finalize listening progress; crash marker retained", error)
        } finally {
            // Runs after success, after a logged failure and after cancellation.
            releaseTracker(tracker)
        }
    }

    /**
     * Releasing does nothing yet; it just returns Unit.
     */
    fun releaseTracker(tracker: PlayProgressTracker) = Unit
}
