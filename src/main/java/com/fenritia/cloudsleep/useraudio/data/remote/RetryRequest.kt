/*
 * Posts one audio id to the retry endpoint, returning the raw Response that carries the asset.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.retryRequest(
    audioId: String,
): Response<UserAudioEnvelope<UserAudioAssetDto>> {
    return retrofitApi.retry(UserAudioAssetRequestDto(audioId = audioId))
}
