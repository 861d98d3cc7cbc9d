/*
 * Fetches tags through api with no arguments and returns the raw Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.tagsRequest(): retrofit2.Response<MixSquareEnvelope<MixSquareListPayload<MixSquareTagDto>>> {
    return api.tags()
}
