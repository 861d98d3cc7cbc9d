package com.fenritia.cloudsleep.useraudio.data.remote

import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.session.ApiErrorHandler
import network.EnvelopeFields
import network.signedRetrofit
import network.unwrapEnvelope
import retrofit2.Response

/**
 * The user's own audio on the server (api/user-audio/...): [retrofitApi] on the app's one client
 * with the account's token. Each call sends its `*Request`, checks the status and the envelope and
 * gives the payload or throws [ApiFailureException] (a 401 ends the session).
 */
class UserAudioRemoteDataSource {
    internal val retrofitApi: UserAudioRetrofitApi by lazy { signedRetrofit(UserAudioRetrofitApi::class.java) }

    private val onError = HandleApiErrorReference(ApiErrorHandler)

    private suspend fun <T> unwrap(path: String, call: suspend () -> Response<UserAudioEnvelope<T>>): T =
        unwrapEnvelope("user-audio $path", onError, call) { EnvelopeFields(it.code, it.data ?: it.obj, it.errorCode, it.msg) }

    suspend fun list() = unwrap("list") { listRequest() }
    suspend fun createUpload(request: UserAudioCreateUploadRequestDto) = unwrap("uploads/create") { createUploadRequest(request) }
    suspend fun completeUpload(sessionId: String) = unwrap("uploads/complete") { completeUploadRequest(sessionId) }
    suspend fun refreshUpload(sessionId: String) = unwrap("uploads/refresh") { refreshUploadRequest(sessionId) }
    suspend fun retry(audioId: String) = unwrap("retry") { retryRequest(audioId) }
    suspend fun rename(audioId: String, displayName: String) = unwrap("rename") { renameRequest(audioId, displayName) }
    suspend fun delete(audioId: String) = unwrap("delete") { deleteRequest(audioId) }
}
