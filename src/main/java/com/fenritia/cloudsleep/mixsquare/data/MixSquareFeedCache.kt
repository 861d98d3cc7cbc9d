package com.fenritia.cloudsleep.mixsquare.data

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareFeedRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRemoteDataSource
import com.fenritia.cloudsleep.mixsquare.domain.FeedSnapshot

/** One feed page set as the discovery screen asked for it: the viewer, sort, filter and scope. */
data class FeedSnapshotKey(val ownerId: String, val sort: String, val filterKey: String, val scope: String)

/**
 * The feed pages held in memory (12 at most, least recently used dropped), shared by the feed and
 * the detail screen: a post opened from the feed shows at once from here. Callers lock on the cache.
 */
class MixSquareFeedCache {
    val snapshots: SnapshotLruMap = SnapshotLruMap(this, 16)
    val entries: SnapshotLruMap get() = snapshots

    /** The post [postId] as the feed of [ownerId] last held it, or null. */
    @Synchronized
    fun peekDetail(ownerId: String, postId: String): MixSquarePostDto? =
        snapshots.entries.filter { it.key.ownerId == ownerId }
            .firstNotNullOfOrNull { entry -> entry.value.posts.firstOrNull { it.postId == postId } }

    @Synchronized
    fun put(key: FeedSnapshotKey, snapshot: FeedSnapshot) {
        snapshots[key] = snapshot
    }
}

object FeedCacheProvider {
    val cache = MixSquareFeedCache()
}

/** The detail screen's server calls (the data source's unwrapped forms). */
class MixSquarePostRepository {
    val api = MixSquareRemoteDataSource()

    /** Uploads a cover image and gives its upload id (the publish flow's custom cover). */
    suspend fun uploadCoverImage(contentType: String, fileName: String, bytes: ByteArray): String =
        api.uploadCover(fileName, contentType, bytes).uploadId
}

/** The discovery screen's server calls: tags and feed pages, a post, its play access and a counted play. */
class MixSquareRepository(@Suppress("UNUSED_PARAMETER") kind: Int) {
    val api = Api(MixSquareRemoteDataSource())

    class Api(private val remote: MixSquareRemoteDataSource) {
        suspend fun getTags() = remote.fetchTags()
        suspend fun getFeed(request: MixSquareFeedRequestDto) = remote.fetchFeed(request)
        suspend fun getPost(postId: String) = remote.fetchDetail(postId)
        suspend fun getPlayAccess(postId: String) = remote.accessPlay(postId)
        suspend fun reportPlay(request: MixSquarePlayRequestDto) = remote.reportPlay(request)
    }
}
