package com.fenritia.cloudsleep.mixsquare.preview

import com.google.android.exoplayer2.m
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MixSquarePreviewController(scope: CoroutineScope) {

    init {
        // Periodically advance the preview while the scope is alive
        scope.launch {
            while (isActive) {
                // Delaying first means the first tick comes 250 ms after construction.
                delay(TICK_INTERVAL_MS)
                tick()
            }
        }
    }

    private suspend fun tick(): Boolean {
        TODO()
    }

    private suspend fun discardLocked() {
        // NonCancellable lets release and reset finish even if the caller is cancelled
        // mid-teardown.
        withContext(NonCancellable) {
            // Only reading the engine holds the lock; release runs outside it.
            val engine = synchronized(lock) { activeEngine }
            engine?.release()
            activeItem = null
            sessionState = m.c()
            state.value = MixSquarePreviewState()
        }
    }

    private val lock = Any()
    private var activeEngine: ActiveEngine? = null
    private var activeItem: Any? = null
    private var sessionState: m? = null
    private val state = MutableStateFlow(MixSquarePreviewState())

    private companion object {
        const val TICK_INTERVAL_MS = 250L
    }
}
