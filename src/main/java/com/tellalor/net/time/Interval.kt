package com.tellalor.net.time

import android.os.Handler
import android.os.Looper

/**
 * A timer that ticks every [periodMillis] on the main thread and hands each tick's count to its
 * subscribers; the lifecycle observers pause it in the background and cancel it on their event.
 */
class Interval(private val periodMillis: Long) {

    var state: IntervalStatus = IntervalStatus.STATE_IDLE
        private set

    private var count = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val subscribers = mutableListOf<(Long) -> Unit>()
    private val tick = object : Runnable {
        override fun run() {
            count++
            subscribers.forEach { it(count) }
            handler.postDelayed(this, periodMillis)
        }
    }

    fun subscribe(block: (Long) -> Unit): Interval = apply { subscribers.add(block) }

    fun start(): Interval = apply {
        if (state == IntervalStatus.STATE_IDLE) {
            state = IntervalStatus.STATE_ACTIVE
            handler.postDelayed(tick, periodMillis)
        }
    }

    fun pause() {
        if (state == IntervalStatus.STATE_ACTIVE) {
            state = IntervalStatus.STATE_PAUSE
            handler.removeCallbacks(tick)
        }
    }

    fun resume() {
        if (state == IntervalStatus.STATE_PAUSE) {
            state = IntervalStatus.STATE_ACTIVE
            handler.postDelayed(tick, periodMillis)
        }
    }

    fun cancel() {
        state = IntervalStatus.STATE_IDLE
        handler.removeCallbacks(tick)
        count = 0
    }
}
