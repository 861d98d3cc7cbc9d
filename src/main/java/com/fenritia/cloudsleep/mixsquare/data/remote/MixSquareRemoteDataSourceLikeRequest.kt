/*
 * Passes the like request straight to api.like and returns its raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.likeRequest(request: MixSquareLikeRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquareLikeResponseDto>> {
    return api.like(request)
}
