/*
 * Supplies the current auth token from UserSession, which may be null.
 */
package com.fenritia.cloudsleep.session

import com.fenritia.cloudsleep.utils.UserSession

internal class SessionReadinessInterceptorAuthToken : Function0<String?> {
    override fun invoke(): String? {
        return UserSession.getAuthToken()
    }
}
