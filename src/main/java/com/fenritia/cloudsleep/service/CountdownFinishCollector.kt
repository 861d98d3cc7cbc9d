package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.utils.CountdownManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector to handle countdown completion.
 */
class CountdownFinishCollector(
    val service: AudioPlaybackService,
) : FlowCollector<CountdownManager.CountdownData> {
    override suspend fun emit(value: CountdownManager.CountdownData) {
        handleCountdown(value)
    }

    private suspend fun handleCountdown(data: CountdownManager.CountdownData) {
        // Countdown finished: stop playback, then refresh the service state
        if (data.state == CountdownManager.CountdownState.FINISHED) {
            // Other countdown states are ignored. Stopping first lets refreshState publish the
            // stopped state.
            service.stopAll()
            service.refreshState()
        }
    }
}
