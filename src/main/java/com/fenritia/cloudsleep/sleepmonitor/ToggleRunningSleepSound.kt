/*
 * Toggles the sleep sound through the host activity while the screen is marked busy. When
 * status.second is false, membership is checked first, and a result other than true shows an
 * unavailable toast.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.widget.Toast
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.membership.MembershipGate
import com.fenritia.cloudsleep.membership.MembershipManager
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SleepMonitorFragment.toggleRunningSleepSound(
    status: Pair<String, Boolean>,
    host: MainActivity,
) {
    setBusy(true)
    try {
        if (!status.second &&
            !MembershipManager.hasFeature("allAudioLibrary") &&
            !MembershipManager.hasFeature("favoritesAndRecent") &&
            !MembershipGate.requireFeature(
                requireActivity(),
                "allAudioLibrary",
                "sleep_monitor_running_sound_play",
            )
        ) {
            return
        }
        val played =
            host.toggleSleepSound()
        // played may be null or false; both count as not played.
        if (played != true && !status.second) {
            Toast
                .makeText(
                    requireContext(),
                    R.string.sleep_monitor_running_sound_unavailable,
                    Toast.LENGTH_SHORT,
                ).show()
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation still ends the coroutine, instead of being caught below as an
        // ordinary Exception and shown as a toast.
        throw e
    } catch (e: Exception) {
        if (isAdded) {
            Toast
                .makeText(
                    requireContext(),
                    R.string.sleep_monitor_running_sound_unavailable,
                    Toast.LENGTH_SHORT,
                ).show()
        }
    } finally {
        // Busy is cleared and the buttons are updated only while attached and still running; the
        // early membership return also passes through here.
        if (isAdded && isRunning) {
            setBusy(false)
            updateButtons()
        }
    }
}
