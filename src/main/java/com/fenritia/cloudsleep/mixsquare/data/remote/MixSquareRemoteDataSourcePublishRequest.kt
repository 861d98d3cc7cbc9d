/*
 * Sends the publish request to api.publish, whose response envelope carries a MixSquarePostDto.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.publishRequest(request: MixSquarePublishRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquarePostDto>> {
    return api.publish(request)
}
