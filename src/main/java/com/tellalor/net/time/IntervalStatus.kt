package com.tellalor.net.time

/** Where an [Interval] stands: running, not started or cancelled, or paused. */
enum class IntervalStatus { STATE_ACTIVE, STATE_IDLE, STATE_PAUSE }
