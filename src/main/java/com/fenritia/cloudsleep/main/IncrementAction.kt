/*
 * Function object that increments the shared counter each time it is invoked.
 */
package com.fenritia.cloudsleep.main

import kotlin.jvm.internal.Ref

class IncrementAction(
    val counter: Ref.IntRef,
    numToReachActionFor: Int): () -> Unit{
    override fun invoke() {
        counter.element++
    }
}
