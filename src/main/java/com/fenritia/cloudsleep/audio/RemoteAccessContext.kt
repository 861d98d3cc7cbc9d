package com.fenritia.cloudsleep.audio

import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareCurrentGuard
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.session.AccountIdentitySnapshot
import com.fenritia.cloudsleep.session.SessionManager
import java.io.File

/** What grants a remote sound's download besides membership: nothing, or a ticket the server gave. */
sealed interface RemoteAccessContext

data object RemoteAccessNone : RemoteAccessContext

data class RemoteAccessTicket(val token: String) : RemoteAccessContext

/** A sound loaded for playback: its place in the mix, whether it fades in, and any ticket. */
data class AudioPlaybackRequest(
    val itemIndex: Int = 0,
    val transitionFade: Boolean = false,
    val token: String? = null,
) : RemoteAccessContext

/** The result of loading a sound: its playable file, and whether it was downloaded just now. */
data class AudioLoadResult(val file: File, val downloaded: Boolean)

/**
 * Who a remote sound is prepared for: the account ([identity]) and the square's access generation
 * at the start. The preparation goes on only while both are current and membership does not lock
 * the sound.
 */
class RemoteAudioAuthorization(
    val identity: AccountIdentitySnapshot = SessionManager.currentIdentity(),
    val accessGeneration: Long = MixSquareCurrentGuard.generation.get(),
    private val isSessionCurrent: (AccountIdentitySnapshot) -> Boolean = AuthorizationSessionCurrentCheck(SessionManager),
    private val isAudioLocked: (AudioItemBean) -> Boolean = AuthorizationAudioLockCheck(MembershipManager),
    private val isAccessCurrent: (Long) -> Boolean = AuthorizationAudioCurrentCheck(MixSquareCurrentGuard),
) {
    val userId: String get() = identity.userId

    fun isCurrent(): Boolean = isSessionCurrent(identity) && isAccessCurrent(accessGeneration)

    fun isLocked(item: AudioItemBean): Boolean = isAudioLocked(item)
}

/** The remote audio's access check and its log lines. */
object RemoteAudioDiagnostics {
    /**
     * A sound may be prepared while the account and access are the ones it was asked for, and, when
     * membership is enforced, membership unlocks it or a ticket is held (the server checks it).
     */
    fun checkAccess(item: AudioItemBean, enforceMembership: Boolean, access: RemoteAccessContext, auth: RemoteAudioAuthorization): Boolean {
        if (!auth.isCurrent()) return false
        if (!enforceMembership) return true
        val ticket = when (access) {
            RemoteAccessNone -> null
            is RemoteAccessTicket -> access.token
            is AudioPlaybackRequest -> access.token
        }
        return !ticket.isNullOrBlank() || !auth.isLocked(item)
    }

    fun logEvent(event: String, audioId: Any) {
        android.util.Log.d("RemoteAudio", "$event $audioId")
    }

    fun logError(event: String, audioId: Any, error: Throwable) {
        android.util.Log.w("RemoteAudio", "$event $audioId", error)
    }
}
