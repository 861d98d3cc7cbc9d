/*
 * Turns each mix-square endpoint into one suspending method: the method builds its request inside
 * a lambda, and the shared unwrap step runs it, checks the answer and returns the payload. Every
 * method goes through unwrap with its own path label, so error handling and envelope reading stay
 * in one place. Callers pass a DTO or a post id and get the payload type back, with tags and
 * default covers reduced to their list.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import com.fenritia.cloudsleep.network.error.ApiFailureException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import network.EnvelopeFields
import network.signedRetrofit
import network.unwrapEnvelope
import retrofit2.Response

/**
 * The mix square's server calls (POST api/mix-square/...): [api] on the app's one client with the
 * account's token, [uploadApi] the same for the cover upload. Each call below sends its `*Request`,
 * checks the status and the envelope, and gives the payload or throws [ApiFailureException]
 * (a 401 ends the session through [handleApiError]).
 */
class MixSquareRemoteDataSource {
    /**
     * Both clients come from signedRetrofit with the same interface, so they are built alike, but
     * each is its own instance.
     */
    internal val api: MixSquareRetrofitApi = create()
    internal val uploadApi: MixSquareRetrofitApi = create()

    private fun create(): MixSquareRetrofitApi = signedRetrofit(MixSquareRetrofitApi::class.java)

    /**
     * Maps the envelope to the fields unwrapEnvelope checks. The payload is data, or obj when data
     * is null, so an answer using either key still yields a payload. The label "mix-square <path>"
     * names the call.
     */
    private suspend fun <T> unwrap(path: String, call: suspend () -> Response<MixSquareEnvelope<T>>): T =
        unwrapEnvelope("mix-square $path", this::handleApiError, call) { EnvelopeFields(it.code, it.data ?: it.obj, it.errorCode, it.msg) }

    suspend fun fetchTags() = unwrap("tags") { tagsRequest() }.list
    suspend fun fetchDefaultCovers() = unwrap("default-covers") { defaultCoversRequest() }.list
    /**
     * The file goes as one multipart part named "file". toMediaType throws
     * IllegalArgumentException when mimeType is not a valid media type, before any request is
     * sent.
     */
    suspend fun uploadCover(fileName: String, mimeType: String, bytes: ByteArray) = unwrap("cover/upload") {
        uploadCoverRequest(MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mimeType.toMediaType())))
    }
    suspend fun fetchFeed(request: MixSquareFeedRequestDto) = unwrap("feed") { feedRequest(request) }
    suspend fun fetchMine(request: MixSquareMineRequestDto) = unwrap("mine") { mineRequest(request) }
    suspend fun fetchDetail(postId: String) = unwrap("detail") { detailRequest(postId) }
    suspend fun createPost(request: MixSquarePublishRequestDto) = unwrap("publish") { publishRequest(request) }
    suspend fun updatePost(request: MixSquarePublishRequestDto) = unwrap("update") { updateRequest(request) }
    suspend fun republish(postId: String) = unwrap("republish") { republishRequest(postId) }
    suspend fun unpublish(postId: String) = unwrap("unpublish") { unpublishRequest(postId) }
    suspend fun deletePost(postId: String) = unwrap("delete") { deletePostRequest(postId) }
    suspend fun reportPlay(request: MixSquarePlayRequestDto) = unwrap("play") { playRequest(request) }
    suspend fun accessPlay(postId: String) = unwrap("play-access") { playAccessRequest(postId) }
    /**
     * Sends the wanted state, not a flip: liked = true asks for a like whatever the server holds.
     */
    suspend fun like(postId: String, liked: Boolean) =
        unwrap("like") { likeRequest(MixSquareLikeRequestDto(postId, liked)) }
    suspend fun favorite(postId: String, favorited: Boolean) =
        unwrap("favorite") { favoriteRequest(MixSquareFavoriteRequestDto(postId, favorited)) }
    suspend fun report(request: MixSquareReportRequestDto) = unwrap("report") { reportRequest(request) }
}
