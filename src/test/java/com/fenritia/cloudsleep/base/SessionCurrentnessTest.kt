/*
 * Checks how SessionManager tracks who is signed in, through an identity of user id and
 * generation, a session id and the sessionState value. In the first test, writing the MMKV sign-in
 * keys makes the old generation stale at once, with no call to the manager. The second test shows
 * that while the process is stopped such a write is not taken in until the process lifecycle gets
 * ON_START. UserSession.current and isCurrent give the same currentness to callers holding a
 * session.
 */
package com.fenritia.cloudsleep.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionCurrentnessTest {

    /** What sign-in stores (the keys that deleting the account removes). */
    private fun storeSignIn(userId: String, token: String) {
        ViewEffectsHelper.defaultMMKV.encode("key_auth_user_id", userId)
        ViewEffectsHelper.defaultMMKV.encode("key_auth_token", token)
    }

    @Test
    fun generationMovesOnSignInNewTokenAndSignOut() {
        // Before any sign-in the identity is the guest, and its generation counts as current.
        val guest = SessionManager.currentIdentity()
        assertEquals("guest", guest.userId)
        assertTrue(SessionManager.isCurrent(guest.generation))

        storeSignIn("u1", "t1")
        // Writing the keys alone makes the guest generation stale.
        assertFalse(SessionManager.isCurrent(guest.generation))
        val user = SessionManager.currentIdentity()
        assertEquals("u1", user.userId)
        assertTrue(UserSession.isLoggedIn())
        assertTrue(SessionManager.isCurrent(user))
        assertEquals(user, SessionManager.sessionState.value)
        val session = UserSession.current()
        val sessionId = SessionManager.sessionId.get()
        assertTrue(UserSession.isCurrent(session))

        // The same user with a new token is a new session.
        storeSignIn("u1", "t2")
        // Same user id with a new token: the old session and its session id are no longer current.
        assertFalse(UserSession.isCurrent(session))
        assertNotEquals(sessionId, SessionManager.sessionId.get())

        // Signing out as deleting the account does: a user id without a token is a guest.
        UserSession.remove("key_auth_token")
        assertFalse(UserSession.isLoggedIn())
        assertFalse(SessionManager.isCurrent(user))
        assertEquals("guest", SessionManager.currentIdentity().userId)
        // Sign-out moves the generation past the user's one, so isCurrent for that identity is now
        // false.
        assertTrue(SessionManager.currentGeneration() > user.generation)
    }

    @Test
    fun returningToTheForegroundTakesInAnAccountChange() {
        val before = SessionManager.currentIdentity()
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenritia.cloudsleep.androidx-startup")
        // The cast lets the test send process lifecycle events by hand. The process must already
        // be at least CREATED for the stop and start below to be real transitions.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        assertTrue(process.currentState.isAtLeast(Lifecycle.State.CREATED))
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        storeSignIn("u2", "t")
        // While the process is stopped, the new stored sign-in is not taken in, and the state
        // still holds the identity from before.
        assertEquals(before, SessionManager.sessionState.value)

        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // ON_START reads the stored sign-in afresh, which gives u2 and a later generation.
        assertEquals("u2", SessionManager.sessionState.value.userId)
        assertTrue(SessionManager.sessionState.value.generation > before.generation)
    }
}
