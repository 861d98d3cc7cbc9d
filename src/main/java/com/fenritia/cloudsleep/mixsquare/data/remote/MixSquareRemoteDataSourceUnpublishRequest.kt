/*
 * Wraps postId in a MixSquarePostIdRequestDto for api.unpublish and returns the raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.unpublishRequest(postId: String): retrofit2.Response<MixSquareEnvelope<MixSquarePostDto>> {
    return api.unpublish(MixSquarePostIdRequestDto(postId))
}
