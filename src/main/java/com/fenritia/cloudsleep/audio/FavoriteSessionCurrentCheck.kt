/*
 * Packages SessionManager.isCurrent as an AccountIdentitySnapshot-to-Boolean function, forwarding
 * each snapshot unchanged and returning the manager's answer directly.
 */
package com.fenritia.cloudsleep.audio

import com.fenritia.cloudsleep.session.AccountIdentitySnapshot

internal class FavoriteSessionCurrentCheck(
    private val receiver: com.fenritia.cloudsleep.session.SessionManager
) : Function1<AccountIdentitySnapshot, Boolean> {
    override fun invoke(identity: AccountIdentitySnapshot): Boolean {
        return receiver.isCurrent(identity)
    }
}
