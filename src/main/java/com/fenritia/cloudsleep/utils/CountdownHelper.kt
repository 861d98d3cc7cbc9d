package com.fenritia.cloudsleep.utils

/**
 * Starts the sleep countdown that the countdown chooser returns.
 */
object CountdownHelper {
    /**
     * Stores [millis] as the countdown length and runs it from there. The playback service then
     * pauses and resumes it with playback, and stops playback when it ends.
     */
    fun start(millis: Long) {
        CountdownManager.startCountdown(millis)
        CountdownManager.resumeCountdown()
    }
}
