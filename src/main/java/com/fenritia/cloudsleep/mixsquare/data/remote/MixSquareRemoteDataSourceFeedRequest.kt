/*
 * Passes the feed request straight to api.feed and returns its raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.feedRequest(request: MixSquareFeedRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquareFeedResponseDto>> {
    return api.feed(request)
}
