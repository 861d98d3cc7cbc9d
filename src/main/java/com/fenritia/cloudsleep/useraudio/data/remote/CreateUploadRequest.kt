/*
 * Forwards a prebuilt create-upload body unchanged; the raw Response's envelope carries an upload
 * session.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import retrofit2.Response

suspend fun UserAudioRemoteDataSource.createUploadRequest(
    request: UserAudioCreateUploadRequestDto,
): Response<UserAudioEnvelope<UserAudioUploadSessionDto>> {
    return retrofitApi.createUpload(request)
}
