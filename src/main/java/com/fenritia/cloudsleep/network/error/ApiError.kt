package com.fenritia.cloudsleep.network.error

import androidx.annotation.StringRes
import appcontext.AppContextHolder

/**
 * A failed backend call: its [kind], the server's error [code] (e.g. "DEVICE_LIMIT_EXCEEDED"), the
 * HTTP status, the server's message and any detail it sent. The tree also names it apierror.,
 * errors. and api.ApiError; those callers point here. ApiErrorMapper builds it.
 */
data class ApiError(
    val kind: ApiErrorKind = ApiErrorKind.UNKNOWN,
    val code: String? = null,
    val httpStatus: Int? = null,
    val message: String? = null,
    val detail: String? = null,
) {

    /**
     * The text to show the user: the message for a known error code or kind, else a business
     * error's own server message, else the string [fallbackRes].
     */
    fun userMessageFor(@StringRes fallbackRes: Int): String {
        val context = AppContextHolder.context ?: return message.orEmpty()
        val resId = ApiErrorMapper.messageResId(this, 0)
        return when {
            resId != 0 -> context.getString(resId)
            kind == ApiErrorKind.BUSINESS && !message.isNullOrBlank() -> message
            else -> context.getString(fallbackRes)
        }
    }

    companion object {
        /** [mapped] with the [detail] that came with the failed response. */
        @JvmStatic
        fun create(mapped: ApiError, detail: String?): ApiError = mapped.copy(detail = detail)
    }
}
