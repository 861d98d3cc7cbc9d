package com.fenritia.cloudsleep.network

import identity.GuestIdProvider

/**
 * Supplies the headers attached to signed requests.
 */
internal object RequestHeaderProvider : () -> HashMap<String, String> {
    /**
     * Nothing is cached here; every call asks GuestIdProvider again.
     */
    override fun invoke(): HashMap<String, String> =
        GuestIdProvider.getRequestHeader()
}
