/*
 * Holds the suspended state of SessionTransitionGate.runExplicitLogout. Each resumption stores the
 * delivered result and re-enters the gate's logout with this object, returning whatever that call
 * returns.
 */
package com.fenritia.cloudsleep.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class RunExplicitLogoutContinuation<T> : ContinuationImpl {
    var spilledValue: Any? = null
    var spilledFlag: Boolean = false
    var result: Any? = null
    var label: Int = 0
    private val gate: SessionTransitionGate

    constructor(
        gate: SessionTransitionGate,
        completion: Continuation<Any?>?
    ) : super(completion) {
        this.gate = gate
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks a resumption, and the low bits keep the step number.
        this.label = this.label or Int.MIN_VALUE
        return gate.runExplicitLogout(null, this)
    }
}
