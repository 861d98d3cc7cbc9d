/*
 * Posts a session id to the complete-upload endpoint and returns the raw Retrofit Response without
 * examining it.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.completeUploadRequest(
    sessionId: String,
): Response<UserAudioEnvelope<UserAudioAssetDto>> {
    return retrofitApi.completeUpload(
        UserAudioSessionRequestDto(sessionId = sessionId),
    )
}
