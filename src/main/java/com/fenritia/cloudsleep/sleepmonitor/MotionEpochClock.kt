/*
 * Ticks every motionEpochMs while monitoring is on, sampling the motion channel with the epoch
 * marked closed.
 */
package com.fenritia.cloudsleep.sleepmonitor

import kotlinx.coroutines.delay

internal suspend fun SleepMonitorService.motionEpochClock() {
    while (isMonitoring.get()) {
        delay(motionEpochMs)
        // Checked again after the delay so no sample is taken if monitoring stopped during the
        // wait.
        if (isMonitoring.get()) {
            sampleMotionChannel(System.currentTimeMillis(), epochClosed = true)
        }
    }
}
