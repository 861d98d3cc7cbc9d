/*
 * Fetches membership products through the repository held by MembershipManager and returns the
 * body only for HTTP 200; any other code, or a 200 without a body, throws ApiFailureException.
 */
package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException

internal object RefreshProductsRequest {
    suspend operator fun invoke(): MembershipProductsResponse {
        // The repository is read from MembershipManager on each call, so the call uses whichever
        // instance it holds at that moment.
        val response = MembershipManager.repository.fetchProducts()
        // The body only counts when the server answered with HTTP 200.
        val body = response.body?.takeIf { response.code == 200 }
        return body ?: throw ApiFailureException(
            ApiErrorMapper.map(
                response.code,
                response.errorCode,
                response.errorMessage,
            ),
        )
    }
}
