/*
 * Returns the audio key for the currently signed-in user, taken from the session identity.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import com.fenritia.cloudsleep.audio.AudioUserKeys
import com.fenritia.cloudsleep.session.SessionManager

// [MixSquareCollectionPrefillCoordinator] 使用的函数引用；当前身份为访客时返回 null。

private class PrefillCurrentUserKeyReference(private val userKeys: AudioUserKeys) {
    /**
     * The session is read on every call, not cached, and any id other than guest is mapped through
     * forUser.
     */
    operator fun invoke() = SessionManager.currentIdentity().userId.takeUnless { it == "guest" }?.let { userKeys.forUser(it) }
}
