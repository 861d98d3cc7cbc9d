/*
 * Wraps postId in a MixSquarePostIdRequestDto for api.detail and returns the raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.detailRequest(postId: String): retrofit2.Response<MixSquareEnvelope<MixSquarePostDto>> {
    return api.detail(MixSquarePostIdRequestDto(postId))
}
