package com.tellalor.net.time

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Runs [interval] only while its owner is resumed: pauses it on pause, resumes it on resume. */
class IntervalResumedObserver(private val interval: Interval) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> interval.pause()
            Lifecycle.Event.ON_RESUME -> interval.resume()
            else -> Unit
        }
    }
}
