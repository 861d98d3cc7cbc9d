/*
 * Wraps postId in a MixSquarePostIdRequestDto, sends it to api.playAccess and returns the raw
 * Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.playAccessRequest(postId: String): retrofit2.Response<MixSquareEnvelope<MixSquarePlayAccessResponseDto>> {
    return api.playAccess(MixSquarePostIdRequestDto(postId))
}
