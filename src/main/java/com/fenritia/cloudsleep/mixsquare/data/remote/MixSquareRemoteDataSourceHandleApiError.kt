/*
 * Delegates to the shared ApiErrorHandler with the same error and message and returns its Boolean
 * unchanged.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.session.ApiErrorHandler

internal fun MixSquareRemoteDataSource.handleApiError(error: ApiError, message: String): Boolean {
    return ApiErrorHandler.handleApiError(error, message)
}
