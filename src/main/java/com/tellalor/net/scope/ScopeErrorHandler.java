package com.tellalor.net.scope;

import coroutinebase.ContextElementBase;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Registered under CoroutineExceptionHandler.Key, so a coroutine context holds at most one such
 * handler. Uncaught failures go to callback.onError.
 */
public final class ScopeErrorHandler extends ContextElementBase implements CoroutineExceptionHandler {
    public final ScopeBlock callback;

    public ScopeErrorHandler(ScopeBlock callback) {
        super(CoroutineExceptionHandler.Key);
        this.callback = callback;
    }

    @Override
    public final void handleException(Throwable ex) {
        callback.onError(ex);
    }
}
