package com.fenritia.cloudsleep.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Executes a volume adjustment inside the mutex to prevent concurrent modification.
 */
internal suspend fun AudioVolumeCommands.execute(action: suspend () -> Unit) {
    // withLock releases the mutex even if action throws, and the caller suspends until action
    // finishes.
    val command: suspend CoroutineScope.() -> Unit = {
        mutex.withLock { action() }
    }
    coroutineScope(command)
}
