/*
 * Back-press callback, created disabled, that forwards each back press to the fragment's
 * handleBack.
 */
package com.fenritia.cloudsleep.sleepmonitor

import androidx.activity.OnBackPressedCallback

class OnBackPressedHandler(
    private val fragment: SleepMonitorFragment,
) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        fragment.handleBack()
    }
}
