/*
 * Checks that ApiErrorHandler ends a signed-in session only for an unauthorized answer. The answer
 * can come as a raw status and body code through handle, or as a mapped ApiError through
 * handleApiError. Each test starts from the sign-in that the @Before step stores in the default
 * MMKV, and a true return from the handler goes with the session ending. The end is awaited with
 * waitFor, so the asserts after it do not depend on the session ending within the call.
 */
package com.fenritia.cloudsleep.base

import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.session.ApiErrorHandler
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiErrorHandlerTest {

    /**
     * UserSession reads the stored user id and token together as signed in; the assert stops the
     * setup early if these keys no longer give that.
     */
    @Before
    fun signIn() {
        ViewEffectsHelper.defaultMMKV.encode("key_auth_user_id", "u1")
        ViewEffectsHelper.defaultMMKV.encode("key_auth_token", "t1")
        assertTrue(UserSession.isLoggedIn())
    }

    @Test
    fun unauthorizedAnswerEndsTheSession() {
        // A refused request of another kind leaves the session alone.
        assertFalse(ApiErrorHandler.handle(statusCode = 400, apiCode = 400, tag = "test"))
        assertTrue(UserSession.isLoggedIn())

        val session = UserSession.current()
        // 401 in the body alone is enough.
        assertTrue(ApiErrorHandler.handle(statusCode = 200, apiCode = 401, tag = "test"))
        // Polls until the token is cleared; the asserts on the old session and the guest identity
        // only hold after that.
        waitFor("the session's end") { UserSession.getAuthToken() == null }
        assertFalse(UserSession.isCurrent(session))
        assertEquals("guest", SessionManager.sessionState.value.userId)
    }

    @Test
    fun unauthorizedErrorEndsTheSession() {
        assertFalse(ApiErrorHandler.handleApiError(ApiErrorMapper.map(400, "DEVICE_LIMIT_EXCEEDED", null), "test"))
        assertTrue(UserSession.isLoggedIn())

        // Here 401 comes as the HTTP status rather than in the body, and the mapper makes it
        // UNAUTHORIZED before the handler sees it.
        assertTrue(ApiErrorHandler.handleApiError(ApiErrorMapper.map(401, null, null), "test"))
        waitFor("the session's end") { UserSession.getAuthToken() == null }
        assertEquals("guest", SessionManager.sessionState.value.userId)
    }
}
