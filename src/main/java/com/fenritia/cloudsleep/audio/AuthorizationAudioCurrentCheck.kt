/*
 * Adapts MixSquareCurrentGuard.isCurrent into a plain Long-to-Boolean function for callers
 * expecting lambdas.
 */
package com.fenritia.cloudsleep.audio

internal class AuthorizationAudioCurrentCheck(
    private val receiver: com.fenritia.cloudsleep.mixsquare.domain.MixSquareCurrentGuard
) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
        return receiver.isCurrent(p1)
    }
}
