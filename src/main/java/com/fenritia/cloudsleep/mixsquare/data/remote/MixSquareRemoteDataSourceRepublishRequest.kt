/*
 * Wraps postId in a MixSquarePostIdRequestDto for api.republish and returns the raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.republishRequest(postId: String): retrofit2.Response<MixSquareEnvelope<MixSquarePostDto>> {
    return api.republish(MixSquarePostIdRequestDto(postId))
}
