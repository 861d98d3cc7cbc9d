package com.fenritia.cloudsleep.useraudio.data.remote

import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.session.ApiErrorHandler
import network.signedRetrofit
import retrofit2.Response

/**
 * The user's own audio on the server (api/user-audio/...): [retrofitApi] on the app's one client
 * with the account's token. Each call sends its `*Request`, checks the status and the envelope and
 * gives the payload or throws [ApiFailureException] (a 401 ends the session).
 */
class UserAudioRemoteDataSource {
    internal val retrofitApi: UserAudioRetrofitApi by lazy { signedRetrofit(UserAudioRetrofitApi::class.java) }

    private val onError = HandleApiErrorReference(ApiErrorHandler)

    private suspend fun <T> unwrap(path: String, call: suspend () -> Response<UserAudioEnvelope<T>>): T {
        val response = try {
            call()
        } catch (e: Exception) {
            throw ApiFailureException(ApiErrorMapper.map(e))
        }
        val envelope = response.body()
        val code = envelope?.code ?: response.code()
        val payload = envelope?.data ?: envelope?.obj
        if (response.isSuccessful && code == 200 && payload != null) return payload
        val error = ApiErrorMapper.map(if (response.isSuccessful) code else response.code(), envelope?.errorCode, envelope?.msg)
        onError(error, "user-audio $path")
        throw ApiFailureException(error)
    }

    suspend fun list() = unwrap("list") { listRequest() }
    suspend fun createUpload(request: UserAudioCreateUploadRequestDto) = unwrap("uploads/create") { createUploadRequest(request) }
    suspend fun completeUpload(sessionId: String) = unwrap("uploads/complete") { completeUploadRequest(sessionId) }
    suspend fun refreshUpload(sessionId: String) = unwrap("uploads/refresh") { refreshUploadRequest(sessionId) }
    suspend fun retry(audioId: String) = unwrap("retry") { retryRequest(audioId) }
    suspend fun rename(audioId: String, displayName: String) = unwrap("rename") { renameRequest(audioId, displayName) }
    suspend fun delete(audioId: String) = unwrap("delete") { deleteRequest(audioId) }
}
