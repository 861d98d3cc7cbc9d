/*
 * Carries an ApiError through exception handling, with a fixed failure message.
 */
package com.fenritia.cloudsleep.network.error

import com.fenritia.cloudsleep.network.error.ApiError

class ApiFailureException(
    val apiError: ApiError
) : IllegalStateException("API request failed")
