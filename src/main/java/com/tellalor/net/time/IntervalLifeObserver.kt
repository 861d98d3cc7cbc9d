/*
 * Cancels an Interval once its lifecycle owner reaches one chosen event.
 */
package com.tellalor.net.time

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Cancels [interval] when its owner reaches [event]. */
class IntervalLifeObserver(private val event: Lifecycle.Event, private val interval: Interval) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Cancel also zeroes the count and sets IDLE, so a later start() counts afresh from one.
        if (event == this.event) interval.cancel()
    }
}
