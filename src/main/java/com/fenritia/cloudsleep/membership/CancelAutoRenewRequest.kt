/*
 * Asks the membership repository to cancel the subscription and returns the response body only for
 * HTTP 200; any other code throws ApiFailureException, built by ApiErrorMapper from the response.
 */
package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException

internal object CancelAutoRenewRequest {
    suspend operator fun invoke(): CancelMembershipSubscriptionResponse {
        val response = MembershipManager.repository.cancelSubscription()
        // The body only counts when the server answered with HTTP 200.
        val body = response.body?.takeIf { response.code == 200 }
        // A 200 with a null body also lands here, so callers get a mapped error, never a null
        // result.
        return body ?: throw ApiFailureException(
            ApiErrorMapper.map(
                response.code,
                response.errorCode,
                response.errorMessage,
            ),
        )
    }
}
