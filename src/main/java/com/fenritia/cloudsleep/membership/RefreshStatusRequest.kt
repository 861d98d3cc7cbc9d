/*
 * Fetches the member's entitlement and returns it only for HTTP 200; otherwise throws
 * ApiFailureException with the error mapped from the response.
 */
package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException

internal object RefreshStatusRequest {
    suspend operator fun invoke(): MembershipEntitlement {
        val response = MembershipManager.repository.fetchEntitlement()
        // The body only counts when the server answered with HTTP 200.
        val body = response.body?.takeIf { response.code == 200 }
        // A failed refresh surfaces as an exception rather than as a default entitlement, so
        // callers must catch it to keep any earlier status.
        return body ?: throw ApiFailureException(
            ApiErrorMapper.map(
                response.code,
                response.errorCode,
                response.errorMessage,
            ),
        )
    }
}
