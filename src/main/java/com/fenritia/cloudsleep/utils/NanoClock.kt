/*
 * Supplies monotonic nanoseconds from System.nanoTime as a function value.
 */
package com.fenritia.cloudsleep.utils

internal object NanoClock : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
