/*
 * Opens the sleep sound picker dialog after a membership check. The source string passed to the
 * check says whether monitoring is running.
 */
package com.fenritia.cloudsleep.sleepmonitor

import androidx.core.os.bundleOf
import com.fenritia.cloudsleep.membership.MembershipGate
import com.fenritia.cloudsleep.membership.MembershipManager

internal suspend fun SleepMonitorFragment.showSoundPicker() {
    val source =
        if (isRunning) {
            "sleep_monitor_running_sound_picker"
        } else {
            "sleep_monitor_sound_picker"
        }
    // The gate is asked only when neither feature is held; a refusal ends here.
    if (!MembershipManager.hasFeature("allAudioLibrary") &&
        !MembershipManager.hasFeature("favoritesAndRecent") &&
        !MembershipGate.requireFeature(requireActivity(), "allAudioLibrary", source)
    ) {
        return
    }
    // Skips when detached, after state is saved, or when a picker with this tag already exists, so
    // at most one is shown.
    if (!isAdded ||
        childFragmentManager.isStateSaved ||
        childFragmentManager.findFragmentByTag("sleep_sound_picker") != null
    ) {
        return
    }
    val running = isRunning
    SleepSoundPickerDialogFragment()
        .apply { arguments = bundleOf("running" to running) }
        .show(childFragmentManager, "sleep_sound_picker")
}
