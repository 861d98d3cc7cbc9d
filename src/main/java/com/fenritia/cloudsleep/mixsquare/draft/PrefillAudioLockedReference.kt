/*
 * Lets a caller ask the membership manager whether an audio item is locked, by calling the object
 * directly.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.models.AudioItemBean

private class PrefillAudioLockedReference(private val membership: MembershipManager) {
    operator fun invoke(item: AudioItemBean) = membership.isAudioLocked(item)
}
