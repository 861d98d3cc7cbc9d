/*
 * Posts a session id to refresh an upload session, returning the raw Response that holds the
 * session.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.refreshUploadRequest(
    sessionId: String,
): Response<UserAudioEnvelope<UserAudioUploadSessionDto>> {
    return retrofitApi.refreshUpload(
        UserAudioSessionRequestDto(sessionId = sessionId),
    )
}
