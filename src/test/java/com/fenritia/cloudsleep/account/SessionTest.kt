package com.fenritia.cloudsleep.account

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import api.BaseUrlProvider
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.profile.UserInfo
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.session.SessionTerminationReason
import com.fenritia.cloudsleep.session.SessionTerminationStore
import com.fenritia.cloudsleep.session.UserSessionManager
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.runBlocking
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AccountTestSupport() {

    /** A signed call of the app's client, as the features make them. */
    private fun signedSync(token: String): Int {
        val request = Request.Builder().url(BaseUrlProvider.url("/api/user/favorites/sync"))
            .header("Authorization", "Bearer $token")
            .post("{\"mixes\":\"[]\"}".toRequestBody("application/json".toMediaType()))
            .build()
        return HttpClientProvider.client.newCall(request).execute().use { JSONObject(it.body!!.string()).getInt("code") }
    }

    private fun keepLocalProfile(userId: String) = runBlocking {
        UserInfoLocalModel().saveOrUpdate(UserInfo(userId, "", PHONE, 0, 0, 0, "", 0, "", "", true))
    }

    @Test
    fun theAppOpensTheSessionBeforeItsRequestsAndA401EndsIt() {
        val session = signedIn(PHONE)
        keepLocalProfile(session.user.id)
        UserSession.saveString("key_last_active_group", "SOUNDS")
        // The app coming to the foreground initialises the signed-in session.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        await("the session's init") { session.initialized }
        // A signed request waits for that init (the server refuses a session it has not seen).
        assertEquals(200, signedSync(session.token))

        // The server ends the session: the next signed request's 401 ends it here too.
        server.accounts.close(session)
        assertEquals(401, signedSync(session.token))
        await("the local sign-out") { !UserSession.isLoggedIn() }
        await("the guest session") { SessionManager.sessionState.value.userId == "guest" }
        await("the local profile removed") { runBlocking { UserInfoLocalModel().getByUserId(session.user.id) } == null }
        assertNull(UserSession.getString("key_last_active_group", null))
        assertEquals(SessionTerminationReason.UNAUTHORIZED, SessionTerminationStore.lastReason())
    }

    @Test
    fun loggingOutEndsTheSessionOnTheServerAndHere() {
        val session = signedIn(PHONE)
        keepLocalProfile(session.user.id)
        assertTrue(runBlocking { UserSessionManager.logout() })
        await("the local sign-out") { !UserSession.isLoggedIn() }
        assertFalse(server.accounts.sessionsOf(session.user).contains(session))
        assertNull(runBlocking { UserInfoLocalModel().getByUserId(session.user.id) })
        assertEquals(SessionTerminationReason.LOGOUT, SessionTerminationStore.lastReason())
    }
}
