/*
 * Wraps an owner lambda in a named class; each call re-runs it, caching nothing.
 */
package com.fenritia.cloudsleep.useraudio.ui

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke()
}
