package com.tellalor.net.scope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine scope whose uncaught failures go to [onError] (through ScopeErrorHandler) and which
 * ScopeLifeObserver cancels on its lifecycle event.
 */
open class ScopeBlock(dispatcher: CoroutineDispatcher = Dispatchers.Main) : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher + ScopeErrorHandler(this)

    open fun onError(e: Throwable) {
        e.printStackTrace()
    }

    open fun cancel(cause: CancellationException?) {
        coroutineContext.cancel(cause)
    }
}
