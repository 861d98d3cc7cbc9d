/*
 * Turns SessionManager.isCurrent into an AccountIdentitySnapshot predicate; the result comes
 * straight from the manager, with no caching or extra logic here.
 */
package com.fenritia.cloudsleep.audio

import com.fenritia.cloudsleep.session.AccountIdentitySnapshot

internal class AuthorizationSessionCurrentCheck(
    private val receiver: com.fenritia.cloudsleep.session.SessionManager
) : Function1<AccountIdentitySnapshot, Boolean> {
    override fun invoke(identity: AccountIdentitySnapshot): Boolean {
        return receiver.isCurrent(identity)
    }
}
