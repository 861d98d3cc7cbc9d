/*
 * Returns the current wall-clock time in milliseconds when invoked as a function.
 */
package com.fenritia.cloudsleep.main.like

object DraftClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
