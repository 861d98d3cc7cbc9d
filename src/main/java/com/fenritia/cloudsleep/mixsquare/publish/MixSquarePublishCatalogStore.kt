package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.mixsquare.data.MixSquarePostRepository
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareDefaultCoverDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareTagDto
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The default covers and official tags of the publish flow, from the server (api/mix-square/
 * default-covers and tags), kept per cache key (user or guest) until a refresh. Only the active
 * ones are listed, in their sort order. A load whose request number is no longer the newest keeps
 * its result out of the cache.
 */
class MixSquarePublishCatalogStore(private val repository: MixSquarePostRepository) {
    val coverRequests = AtomicLong(0L)
    val tagRequests = AtomicLong(0L)
    private val covers = ConcurrentHashMap<String, List<MixSquareDefaultCoverDto>>()
    private val tags = ConcurrentHashMap<String, List<MixSquareTagDto>>()

    suspend fun loadCovers(cacheKey: String, refresh: Boolean): Result<List<MixSquareDefaultCoverDto>> {
        if (!refresh) covers[cacheKey]?.let { return Result.success(it) }
        val request = coverRequests.incrementAndGet()
        return runCatching {
            repository.api.fetchDefaultCovers()
                .filter { it.defaultCoverId > 0 && it.url.isNotBlank() && !it.status.equals("DISABLED", true) }
                .sortedBy { it.sortOrder }
        }.onSuccess { if (request == coverRequests.get()) covers[cacheKey] = it }
    }

    suspend fun loadTags(cacheKey: String, refresh: Boolean): Result<List<MixSquareTagDto>> {
        if (!refresh) tags[cacheKey]?.let { return Result.success(it) }
        val request = tagRequests.incrementAndGet()
        return runCatching {
            repository.api.fetchTags()
                .filter { it.tagId > 0 && !it.status.equals("DISABLED", true) }
                .sortedBy { it.sortOrder }
        }.onSuccess { if (request == tagRequests.get()) tags[cacheKey] = it }
    }
}

/** Counts the post detail lookups of the publish flow, so a cleared screen drops their answers. */
class MixSquarePublishPreviewTracker(val repository: MixSquarePostRepository) {
    val pending = Pending()

    class Pending {
        val requests = AtomicLong(0L)
    }
}
