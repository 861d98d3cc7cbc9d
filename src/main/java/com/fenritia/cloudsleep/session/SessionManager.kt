package com.fenritia.cloudsleep.session

import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The account generation: a number that moves on each time the signed-in account changes (sign-in,
 * sign-out, a new token), so that work started for one account can tell that it has gone stale.
 * The account itself is kept by UserSession in MMKV; a change there is noticed on every look
 * (currentIdentity, currentGeneration, isCurrent), when the app comes to the foreground and when
 * the account-change handler runs. Each new generation also gets a new sessionId.
 */
object SessionManager {

    @JvmField
    val generation = AtomicLong(0L)

    @JvmField
    val sessionId: AtomicReference<String> = AtomicReference(UUID.randomUUID().toString())

    private var knownUserId = UserSession.getUserId()
    private var knownToken = UserSession.getToken()

    private val _sessionState = MutableStateFlow(AccountIdentitySnapshot(identityOf(knownUserId, knownToken), 0L))

    /** The current account; a new value for each generation. */
    val sessionState: StateFlow<AccountIdentitySnapshot> = _sessionState.asStateFlow()

    /** The same flow as [sessionState]. */
    val state: StateFlow<AccountIdentitySnapshot>
        get() = sessionState

    /** The current account, after taking in any change of the stored one. */
    @JvmStatic
    @Synchronized
    fun currentIdentity(): AccountIdentitySnapshot {
        val userId = UserSession.getUserId()
        val token = UserSession.getToken()
        if (userId != knownUserId || token != knownToken) {
            knownUserId = userId
            knownToken = token
            sessionId.set(UUID.randomUUID().toString())
            _sessionState.value = AccountIdentitySnapshot(identityOf(userId, token), generation.incrementAndGet())
        }
        return _sessionState.value
    }

    @JvmStatic
    fun currentGeneration(): Long = currentIdentity().generation

    /** Whether [generation] is still the current one: false once the account has changed since. */
    @JvmStatic
    fun isCurrent(generation: Long): Boolean = generation == currentGeneration()

    @JvmStatic
    fun isCurrent(identity: AccountIdentitySnapshot): Boolean = identity == currentIdentity()

    /** The app came to the foreground: the stored account may have changed meanwhile. */
    @JvmStatic
    fun onAppForeground() {
        currentIdentity()
    }

    /** Someone signed in or out: moves to the new account's generation. */
    @JvmStatic
    fun onAccountChanged() {
        currentIdentity()
    }

    private fun identityOf(userId: String, token: String): String =
        if (userId.isNotBlank() && token.isNotBlank()) userId else "guest"
}
