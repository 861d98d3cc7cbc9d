/*
 * Exposes MembershipManager.isAudioLocked as an AudioItemBean predicate, so callers can pass it
 * wherever a function is expected.
 */
package com.fenritia.cloudsleep.audio

import com.fenritia.cloudsleep.models.AudioItemBean

internal class AuthorizationAudioLockCheck(
    private val receiver: com.fenritia.cloudsleep.membership.MembershipManager
) : Function1<AudioItemBean, Boolean> {
    override fun invoke(audio: AudioItemBean): Boolean {
        return receiver.isAudioLocked(audio)
    }
}
