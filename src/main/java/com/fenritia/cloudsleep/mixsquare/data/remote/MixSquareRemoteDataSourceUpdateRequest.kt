/*
 * Reuses MixSquarePublishRequestDto to send an edit through api.update and returns the raw
 * Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.updateRequest(request: MixSquarePublishRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquarePostDto>> {
    return api.update(request)
}
