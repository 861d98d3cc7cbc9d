/*
 * Passes the mine request straight to api.mine and returns the raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.mineRequest(request: MixSquareMineRequestDto): retrofit2.Response<MixSquareEnvelope<MixSquareMineResponseDto>> {
    return api.mine(request)
}
