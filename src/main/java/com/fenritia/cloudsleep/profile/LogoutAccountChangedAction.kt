/*
 * Wraps a SessionManager as a no-argument function whose each call runs onAccountChanged.
 */
package com.fenritia.cloudsleep.profile

import com.fenritia.cloudsleep.session.SessionManager

internal class LogoutAccountChangedAction(
    private val receiver: SessionManager
) : () -> Unit {
    override fun invoke() {
        receiver.onAccountChanged()
    }
}
