/*
 * Fetches default covers through api and returns the raw Retrofit response, leaving status and
 * body checks to the caller.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.defaultCoversRequest(): retrofit2.Response<MixSquareEnvelope<MixSquareListPayload<MixSquareDefaultCoverDto>>> {
    return api.defaultCovers()
}
