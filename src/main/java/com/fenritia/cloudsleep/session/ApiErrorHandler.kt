package com.fenritia.cloudsleep.session

import android.util.Log
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorKind

/**
 * What the app does with a backend answer that says the sign-in is no longer valid (HTTP 401, or
 * 401 as the API code in the body; ApiErrorMapper's UNAUTHORIZED): the session ends here, through
 * UserSessionManager (HandleSessionTerminatedAction): the account's local state is cleared and the
 * stored token and user id are removed, so the app is a guest again, and SessionManager moves to a
 * new generation, which tells work started for the old account that it is stale. Any other answer
 * is left to the caller.
 */
object ApiErrorHandler {

    private const val TAG = "ApiErrorHandler"
    private const val UNAUTHORIZED = 401

    /** An answer with HTTP [statusCode] and the body's [apiCode], from [tag]; true when it ended the session. */
    @JvmStatic
    fun handle(statusCode: Int, apiCode: Int, tag: String): Boolean {
        if (statusCode != UNAUTHORIZED && apiCode != UNAUTHORIZED) return false
        endSession("$tag: http=$statusCode code=$apiCode")
        return true
    }

    /** A failed call's [error], with the caller's [message] on it; true when it ended the session. */
    @JvmStatic
    fun handleApiError(error: ApiError, message: String): Boolean {
        if (error.kind != ApiErrorKind.UNAUTHORIZED) return false
        endSession("$message: ${error.code ?: error.kind}")
        return true
    }

    private fun endSession(reason: String) {
        Log.w(TAG, "session ended ($reason)")
        UserSessionManager.terminate(reason, SessionTerminationReason.UNAUTHORIZED)
    }
}
