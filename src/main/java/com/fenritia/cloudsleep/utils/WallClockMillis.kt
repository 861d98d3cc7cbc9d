/*
 * Supplies epoch milliseconds from System.currentTimeMillis as a function value.
 */
package com.fenritia.cloudsleep.utils

internal object WallClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
