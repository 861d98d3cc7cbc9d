/*
 * Wraps postId in a MixSquarePostIdRequestDto and sends it to api.delete, returning the raw
 * Response.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

internal suspend fun MixSquareRemoteDataSource.deletePostRequest(postId: String): retrofit2.Response<MixSquareEnvelope<Map<String, Any>>> {
    return api.delete(MixSquarePostIdRequestDto(postId))
}
