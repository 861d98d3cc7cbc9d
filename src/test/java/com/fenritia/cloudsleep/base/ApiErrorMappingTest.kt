/*
 * Pins down how ApiErrorMapper turns failed responses and thrown exceptions into ApiError kinds,
 * codes and string resources, and how userMessageFor picks the text shown to the user. Responses
 * map by status and code: 401 gives UNAUTHORIZED, 400 with a code gives BUSINESS, 503 gives SERVER
 * and 404 gives UNKNOWN. Exceptions map by type, and an ApiFailureException hands back the very
 * ApiError it carries. Runs under Robolectric so that string resources resolve through the
 * application context.
 */
package com.fenritia.cloudsleep.base

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorKind
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.session.SessionExpiredException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ApiErrorMappingTest {

    /**
     * Any existing string resource can serve as the fallback, so a result equal to it shows that
     * the fallback was chosen.
     */
    private val fallback = R.string.app_name

    @Test
    fun failedResponsesMapToKinds() {
        assertEquals(ApiErrorKind.UNAUTHORIZED, ApiErrorMapper.map(401, "TOKEN_INVALID", null).kind)
        val business = ApiErrorMapper.map(400, "DEVICE_LIMIT_EXCEEDED", "too many devices")
        assertEquals(ApiErrorKind.BUSINESS, business.kind)
        assertEquals("DEVICE_LIMIT_EXCEEDED", business.code)
        assertEquals(400, business.httpStatus)
        // An empty code comes back as a null code, so the SERVER kind here rests on the 503 status
        // alone.
        val server = ApiErrorMapper.map(503, "", null)
        assertEquals(ApiErrorKind.SERVER, server.kind)
        assertNull(server.code)
        assertEquals(ApiErrorKind.UNKNOWN, ApiErrorMapper.map(404, null, null).kind)
    }

    @Test
    fun thrownErrorsMapToKinds() {
        val carried = ApiError(kind = ApiErrorKind.BUSINESS, code = "NO_ACTIVE_SUBSCRIPTION")
        // assertSame, not assertEquals: the mapper must return the carried instance itself.
        assertSame(carried, ApiErrorMapper.map(ApiFailureException(carried)))
        assertEquals(ApiErrorKind.TIMEOUT, ApiErrorMapper.map(SocketTimeoutException("timeout")).kind)
        assertEquals(ApiErrorKind.NETWORK, ApiErrorMapper.map(UnknownHostException("h")).kind)
        assertEquals(ApiErrorKind.UNAUTHORIZED, ApiErrorMapper.map(SessionExpiredException()).kind)
        assertEquals(ApiErrorKind.UNKNOWN, ApiErrorMapper.map(IllegalStateException("x")).kind)
        // errorKeyOf gives the carried business code for an ApiFailureException, and the key
        // NETWORK for a plain IOException.
        assertEquals("NO_ACTIVE_SUBSCRIPTION", ApiErrorMapper.errorKeyOf(ApiFailureException(carried)))
        assertEquals("NETWORK", ApiErrorMapper.errorKeyOf(IOException()))
    }

    @Test
    fun errorsMapToMessages() {
        // resolveMessageResId returns a listed code's own string and the fallback for an unlisted
        // or null code. messageResId gives 0, not a fallback, for an exception it has no message
        // for.
        assertEquals(R.string.error_device_limit_exceeded, ApiErrorMapper.resolveMessageResId("DEVICE_LIMIT_EXCEEDED", fallback))
        assertEquals(fallback, ApiErrorMapper.resolveMessageResId("NOT_LISTED", fallback))
        assertEquals(fallback, ApiErrorMapper.resolveMessageResId(null, fallback))
        assertEquals(R.string.error_timeout, ApiErrorMapper.messageResId(SocketTimeoutException()))
        assertEquals(0, ApiErrorMapper.messageResId(IllegalStateException()))

        val context = RuntimeEnvironment.getApplication()
        // A listed code wins over the server's text; a business error's own text wins over the
        // fallback; other errors without a message of their own show the fallback.
        assertEquals(
            context.getString(R.string.error_account_changed),
            ApiError(kind = ApiErrorKind.BUSINESS, code = "ACCOUNT_CHANGED", message = "x").userMessageFor(fallback),
        )
        // The code is not listed, so this BUSINESS error shows the server's own text exactly as it
        // came.
        assertEquals("设备已满", ApiErrorMapper.map(400, "NOT_LISTED", "设备已满").userMessageFor(fallback))
        assertEquals(context.getString(R.string.error_network), ApiErrorMapper.map(IOException("x")).userMessageFor(fallback))
        // A 404 maps to UNKNOWN, and its server text is passed over for the fallback.
        assertEquals(context.getString(fallback), ApiErrorMapper.map(404, null, "Not Found").userMessageFor(fallback))
    }
}
