/*
 * A callable reference object that, when invoked with no arguments, returns the current session
 * stamp from UserSession.captureAuthSession.
 */
package com.fenritia.cloudsleep.session

import com.fenritia.cloudsleep.utils.UserSession
import kotlin.jvm.internal.FunctionReferenceImpl

private class CaptureAuthSessionReference(
        receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        com.fenritia.cloudsleep.utils.UserSession::class.java,
        "captureAuthSession",
        "captureAuthSession${'$'}app_product()Lcom/fenritia/cloudsleep/session/AuthSessionStamp;",
        0,
),
        () -> AuthSessionStamp {
    /**
     * The receiver given to the constructor is not used here, so each call reads the session
     * afresh.
     */
    override fun invoke(): AuthSessionStamp {
        return UserSession.captureAuthSession()
    }
}
