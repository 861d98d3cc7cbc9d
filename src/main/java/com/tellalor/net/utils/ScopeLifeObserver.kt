/*
 * Cancels a ScopeBlock with a null cause whenever the observed lifecycle reaches targetEvent and
 * ignores every other event. If targetEvent fires again, cancel is called again.
 */
package com.tellalor.net.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.tellalor.net.scope.ScopeBlock

class ScopeLifeObserver(private val targetEvent: Lifecycle.Event,
                        private val callback: ScopeBlock) : LifecycleEventObserver{
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (targetEvent == event) callback.cancel(null)
    }
}
