/*
 * Coroutine exception handler that forwards each uncaught exception to callback.onError, ignoring
 * the coroutine context it arrives with.
 */
package com.tellalor.net.scope;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ScopeErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final ScopeBlock callback;

    public ScopeErrorHandler(ScopeBlock callback) {
        // Registering under CoroutineExceptionHandler.Key is what lets coroutines find this
        // element when they look up their exception handler.
        super(CoroutineExceptionHandler.Key);
        this.callback = callback;
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable ex) {
        callback.onError(ex);
    }
}
