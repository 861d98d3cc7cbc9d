package com.fenritia.cloudsleep.mixsquare.data.remote

/** The calls of the signed-in user's own side of the square: play access and the user's posts. */
class MixSquareMineRemoteApi(private val source: MixSquareRemoteDataSource = MixSquareRemoteDataSource()) {
    suspend fun fetchPlayAccess(postId: String) = source.accessPlay(postId)

    suspend fun fetchMine(request: MixSquareMineRequestDto) = source.fetchMine(request)

    suspend fun deletePost(postId: String) = source.deletePost(postId)

    suspend fun unpublish(postId: String) = source.unpublish(postId)

    suspend fun republish(postId: String) = source.republish(postId)
}
