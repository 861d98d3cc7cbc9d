package com.fenritia.cloudsleep.leaderboard

import com.fenritia.cloudsleep.referral.FormattedMessage
import com.fenritia.cloudsleep.session.ApiErrorHandler
import com.fenritia.cloudsleep.session.AuthSessionStamp
import com.fenritia.cloudsleep.session.SessionManager

/**
 * What a 401 to a signed request does: it ends the session it was sent for, unless that session has
 * already changed (a guest request, or an account that was switched meanwhile, ends nothing).
 */
class AuthFailureAction(
    private val authenticated: Boolean,
    private val owner: FormattedMessage?,
    private val scope: AuthSessionStamp,
) : () -> Unit {
    override fun invoke() {
        if (authenticated && owner?.isCurrent() == true && SessionManager.isCurrent(scope.generation)) {
            ApiErrorHandler.handle(statusCode = 401, apiCode = 401, tag = "referral")
        }
    }
}
