/*
 * Requests deletion of one audio asset by id; the envelope holds an untyped string-keyed map.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.deleteRequest(
    audioId: String,
): Response<UserAudioEnvelope<Map<String, @JvmSuppressWildcards Any?>>> {
    return retrofitApi.delete(UserAudioAssetRequestDto(audioId = audioId))
}
