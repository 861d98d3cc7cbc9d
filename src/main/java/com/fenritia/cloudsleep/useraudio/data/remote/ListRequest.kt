/*
 * Fetches the audio list with no arguments, returning the raw enveloped Response.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.listRequest(): Response<UserAudioEnvelope<UserAudioListResponseDto>> {
    return retrofitApi.list()
}
