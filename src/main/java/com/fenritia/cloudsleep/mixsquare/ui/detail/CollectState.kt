/*
 * Starts all collectors each time the activity reaches STARTED, and cancels them when it falls
 * below STARTED.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun collectState(activity: MixSquareDetailActivity) {
    activity.repeatOnLifecycle(Lifecycle.State.STARTED) { launchStateCollectors(activity) }
}
