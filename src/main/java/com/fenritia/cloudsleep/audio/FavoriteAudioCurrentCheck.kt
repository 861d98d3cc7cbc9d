/*
 * Packages MixSquareCurrentGuard.isCurrent as a Long-to-Boolean function; each call forwards the
 * argument unchanged.
 */
package com.fenritia.cloudsleep.audio

internal class FavoriteAudioCurrentCheck(
    private val receiver: com.fenritia.cloudsleep.mixsquare.domain.MixSquareCurrentGuard
) : Function1<Long, Boolean> {
    override fun invoke(p1: Long): Boolean {
        return receiver.isCurrent(p1)
    }
}
