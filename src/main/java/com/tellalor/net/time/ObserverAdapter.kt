/*
 * Wraps a Kotlin function as an androidx lifecycle Observer, so that values reach the function
 * through onChanged. kind selects a branch, but every branch does the same thing, so adapters of
 * any kind behave alike. equals and hashCode work on the wrapped function through FunctionAdapter.
 * As a result, two adapters around the same function count as one observer wherever observers are
 * compared.
 */
package com.tellalor.net.time

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverAdapter(val kind: Int, val delegate: (Any?) -> Any?) : Observer<Any?>, FunctionAdapter {
    /**
     * Passes the value, null included, straight to delegate and discards its result.
     */
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> delegate.invoke(value)
            1 -> delegate.invoke(value)
            2 -> delegate.invoke(value)
            3 -> delegate.invoke(value)
            4 -> delegate.invoke(value)
            5 -> delegate.invoke(value)
            6 -> delegate.invoke(value)
            7 -> delegate.invoke(value)
            else -> delegate.invoke(value)
        }
    }

    override fun equals(other: Any?): Boolean {
        return when (kind) {
            // kind takes no part here: any Observer that is a FunctionAdapter with an equal
            // delegate matches, even one of another kind or class.
            0 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            1 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            2 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            3 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            4 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            5 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            6 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            7 -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
            else -> other is Observer<*> && other is FunctionAdapter && delegate == other.functionDelegate
        }
    }

    override fun hashCode(): Int {
        return when (kind) {
            // Hashes only delegate, so adapters that are equal also share a hash code, as equals
            // requires.
            0 -> delegate.hashCode()
            1 -> delegate.hashCode()
            2 -> delegate.hashCode()
            3 -> delegate.hashCode()
            4 -> delegate.hashCode()
            5 -> delegate.hashCode()
            6 -> delegate.hashCode()
            7 -> delegate.hashCode()
            else -> delegate.hashCode()
        }
    }

    /**
     * Exposes delegate so that another adapter's equals can compare against it.
     */
    override fun getFunctionDelegate(): Function<*> = delegate
}
