package com.fenritia.cloudsleep.network.error

import androidx.annotation.StringRes
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.session.SessionExpiredException
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Turns failed calls into [ApiError]s, and errors into the ids of the messages the user sees. The
 * tree also names it apierror., errors. and apierrors.ApiErrorMapper; those callers point here.
 */
object ApiErrorMapper {

    /** Server error codes with a message of their own. */
    private val codeMessages = mapOf(
        "ACCOUNT_CHANGED" to R.string.error_account_changed,
        "DEVICE_LIMIT_EXCEEDED" to R.string.error_device_limit_exceeded,
        "NO_ACTIVE_SUBSCRIPTION" to R.string.error_subscription_not_active,
        "SUBSCRIPTION_NOT_ACTIVE" to R.string.error_subscription_not_active,
    )

    private val kindMessages = mapOf(
        ApiErrorKind.NETWORK to R.string.error_network,
        ApiErrorKind.TIMEOUT to R.string.error_timeout,
        ApiErrorKind.UNAUTHORIZED to R.string.error_session_expired,
        ApiErrorKind.SERVER to R.string.error_server,
    )

    /**
     * A response that failed with HTTP status [httpCode] and the server's error code [bizCode] and
     * [message]: 401 is UNAUTHORIZED, any error code BUSINESS, 5xx SERVER, the rest UNKNOWN.
     */
    @JvmStatic
    fun map(httpCode: Int, bizCode: String?, message: String?): ApiError {
        val kind = when {
            httpCode == 401 -> ApiErrorKind.UNAUTHORIZED
            !bizCode.isNullOrBlank() -> ApiErrorKind.BUSINESS
            httpCode >= 500 -> ApiErrorKind.SERVER
            else -> ApiErrorKind.UNKNOWN
        }
        return ApiError(kind, bizCode?.takeIf { it.isNotBlank() }, httpCode, message)
    }

    /** A call that threw [error]. */
    @JvmStatic
    fun map(error: Throwable): ApiError = when (error) {
        is ApiFailureException -> error.apiError
        is SessionExpiredException -> ApiError(ApiErrorKind.UNAUTHORIZED, message = error.message)
        is InterruptedIOException -> ApiError(ApiErrorKind.TIMEOUT, message = error.message)
        is IOException -> ApiError(ApiErrorKind.NETWORK, message = error.message)
        else -> ApiError(ApiErrorKind.UNKNOWN, message = error.message)
    }

    /** The message id for [error]'s code, else for its kind, else [fallback]. */
    @JvmStatic
    @StringRes
    fun messageResId(error: ApiError, @StringRes fallback: Int): Int =
        error.code?.let { codeMessages[it] } ?: kindMessages[error.kind] ?: fallback

    /** The message id for what [error] was, or 0 when it has none of its own. */
    @JvmStatic
    @StringRes
    fun messageResId(error: Throwable): Int = messageResId(map(error), 0)

    /** The message id for the server error [code], or [fallback] for a code without one. */
    @JvmStatic
    @StringRes
    fun resolveMessageResId(code: String?, @StringRes fallback: Int): Int =
        code?.let { codeMessages[it] } ?: fallback

    /** What [error] was, as a key: the server's error code, else the kind's name. */
    @JvmStatic
    fun errorKeyOf(error: Throwable): String = map(error).let { it.code ?: it.kind.name }
}
