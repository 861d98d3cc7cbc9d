/*
 * Adapts an ApiErrorHandler into a plain (ApiError, String) -> Boolean function value.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.session.ApiErrorHandler

internal class HandleApiErrorReference(
    private val handler: ApiErrorHandler
) : (ApiError, String) -> Boolean {
    /**
     * Passes both arguments through in order and returns the handler's Boolean unchanged.
     */
    override fun invoke(error: ApiError, message: String): Boolean {
        return handler.handleApiError(
            error,
            message,
        )
    }
}
