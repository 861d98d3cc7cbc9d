/*
 * Resumes FrequentPresenter.loadFrequentQuestions after a suspension by calling it again with
 * itself as continuation, so the presenter carries on from the step stored in label.
 */
package com.fenritia.cloudsleep.requentquestion

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Inner suspend state of FrequentPresenter.loadFrequentQuestions.
private class LoadFrequentQuestionsContinuation(
    private val presenter: FrequentPresenter,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var spilledValue: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit while keeping the step number in the low bits, which marks this call
        // as a resumption.
        this.label = this.label or Int.MIN_VALUE
        val outcome = presenter.loadFrequentQuestions(null, this)
        if (outcome === COROUTINE_SUSPENDED) {
            return outcome
        }
        return outcome
    }
}
