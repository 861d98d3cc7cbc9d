/*
 * A Runnable whose run does nothing, for places that require a callback but need no action.
 */
package com.fenritia.cloudsleep.utils;

public final class NoOpRunnable implements Runnable {

    @Override
    public final void run() {
    }
}
