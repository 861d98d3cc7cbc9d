/*
 * Suspends the caller for the given milliseconds through coroutine delay, without blocking a
 * thread, and is cancellable.
 */
package com.fenritia.cloudsleep.useraudio.data

import kotlinx.coroutines.delay

internal val userAudioRepositoryPollDelay: suspend (Long) -> Unit = { milliseconds -> delay(milliseconds) }
