/*
 * Forwards the caller-built favorite request to api.favorite, and the caller inspects the returned
 * Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.favoriteRequest(request: MixSquareFavoriteRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquareFavoriteResponseDto>> {
    return api.favorite(request)
}
