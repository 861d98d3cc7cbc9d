/*
 * Passes the play request straight to api.play and returns its raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.playRequest(request: MixSquarePlayRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquarePlayResponseDto>> {
    return api.play(request)
}
