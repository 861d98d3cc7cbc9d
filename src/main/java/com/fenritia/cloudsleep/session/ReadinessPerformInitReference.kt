/*
 * A two-argument function reference that adapts UserSessionManager.performInit to a form taking
 * the stamp and a continuation directly.
 */
package com.fenritia.cloudsleep.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl

private class ReadinessPerformInitReference(
        receiver: Any?,
) : FunctionReferenceImpl(
        2,
        receiver,
        UserSessionManager::class.java,
        "performInit",
        "performInit(Lcom/fenritia/cloudsleep/session/AuthSessionStamp;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
),
        Function2<AuthSessionStamp, Continuation<Unit>, Any?> {
    /**
     * Casts the bound receiver to UserSessionManager and returns performInit's result, or the
     * suspension marker if it suspends.
     */
    override fun invoke(
            p0: AuthSessionStamp,
            p1: Continuation<Unit>,
    ): Any? = suspend { (receiver as UserSessionManager).performInit(p0) }
            .startCoroutineUninterceptedOrReturn(p1)
}
