/*
 * Wraps a suspending operation that yields a state transform; each invoke runs it again.
 */
package com.fenritia.cloudsleep.mixsquare.mine

internal class MixSquareMineStoreManageTransformLambda(
    private val operation: suspend () -> (MixSquareMineState) -> MixSquareMineState,
) {
    suspend operator fun invoke(): (MixSquareMineState) -> MixSquareMineState {
        return operation()
    }
}
