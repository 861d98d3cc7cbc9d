package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioTabBean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope

/** One category of the sound catalogue and its sounds. */
data class MixSquarePublishTabItems(val tab: AudioTabBean, val items: List<AudioItemBean>) {
    val category: AudioTabBean get() = tab
    val audios: List<AudioItemBean> get() = items
}

/** The catalogue as the recipe sheet shows it: its categories and the "all" tab ([metadata]). */
data class MixSquarePublishAudioCatalog(
    val categories: List<MixSquarePublishTabItems> = emptyList(),
    val metadata: MixSquarePublishTabItems? = null,
) {
    val tabs: List<MixSquarePublishTabItems> get() = categories
    val selectedTab: MixSquarePublishTabItems? get() = metadata

    /** Every sound once: the "all" tab's, else each category's in turn. */
    fun allAudios(): List<AudioItemBean> =
        (metadata?.items?.takeIf { it.isNotEmpty() } ?: categories.flatMap { it.items }).distinctBy { it.audioKey() }
}

/** A catalogue as last loaded in full for one user or guest. */
data class MixSquarePublishCachedCatalog(val allTab: MixSquarePublishTabItems?, val tabs: List<MixSquarePublishTabItems>)

data class MixSquarePublishCatalogEntry(val catalog: MixSquarePublishCachedCatalog, val savedAt: Long)

/** The last catalogues of up to four users or guests, for this process. */
class MixSquarePublishCatalogSessionCache {
    private val entries: LinkedHashMap<String, MixSquarePublishCatalogEntry> = SessionCacheEntries(this, 4)

    @Synchronized
    fun get(key: String): MixSquarePublishCachedCatalog? = entries[key]?.catalog

    @Synchronized
    fun put(key: String, catalog: MixSquarePublishCachedCatalog) {
        entries[key] = MixSquarePublishCatalogEntry(catalog, System.currentTimeMillis())
    }
}

/**
 * The sound catalogue of the recipe sheet (AudioRepository: the tabs, then each tab's sounds, all
 * at once). A tab that fails keeps the items last cached for it and is reported failed. Results of a
 * load that a newer one replaced stay out of the cache.
 */
class MixSquarePublishAudioCatalogStore {
    val requests = AtomicLong(0L)
    val lock = Any()
    val categoryRequests = mutableMapOf<Int, AtomicLong>()

    data class CatalogLoad(
        val catalog: MixSquarePublishAudioCatalog,
        val incomplete: Boolean,
        val failedCategoryIds: Set<Int>,
    )

    data class CategoryLoad(val category: MixSquarePublishTabItems, val incomplete: Boolean)

    /** The sounds of one category, each once. */
    suspend fun normalizedPage(categoryId: Int): List<AudioItemBean> =
        com.fenritia.cloudsleep.audio.AudioRepository.loadItemsPage(page = 1, rid = categoryId, limit = 200).items
            .filter { it.audioId > 0 }
            .distinctBy { it.audioKey() }

    suspend fun loadAudios(cacheKey: String, refresh: Boolean): Result<CatalogLoad> = runCatching {
        val request = requests.incrementAndGet()
        val cached = cache.get(cacheKey)
        if (!refresh && cached != null) {
            return@runCatching CatalogLoad(MixSquarePublishAudioCatalog(cached.tabs, cached.allTab), false, emptySet())
        }
        val tabs = LoadTabsReference()()
        val results = coroutineScope { TabsLoader(tabs, cached, this@MixSquarePublishAudioCatalogStore)(this) }
        val allId = tabs.firstOrNull { it.isAll() }?.categoryId
        val all = results.firstOrNull { it.first.tab.categoryId == allId }?.first
        val categories = results.map { it.first }.filterNot { it === all }
        val failed = results.filter { it.second }.map { it.first.tab.categoryId }.toSet()
        if (failed.isEmpty() && request == requests.get()) cache.put(cacheKey, MixSquarePublishCachedCatalog(all, categories))
        CatalogLoad(MixSquarePublishAudioCatalog(categories, all), failed.isNotEmpty(), failed)
    }

    suspend fun loadCategory(cacheKey: String, categoryId: Int): Result<CategoryLoad> = runCatching {
        val counter = synchronized(lock) { categoryRequests.getOrPut(categoryId) { AtomicLong(0L) } }
        val request = counter.incrementAndGet()
        val cached = cache.get(cacheKey)
        val tab = cached?.tabs?.firstOrNull { it.tab.categoryId == categoryId }?.tab
            ?: LoadTabsReference()().first { it.categoryId == categoryId }
        val (items, failed) = TabLoadBlock(tab, cached, this)()
        check(request == counter.get()) { "stale category load" }
        if (!failed && cached != null) {
            cache.put(cacheKey, cached.copy(tabs = cached.tabs.map { if (it.tab.categoryId == categoryId) items else it }))
        }
        CategoryLoad(items, failed)
    }

    private companion object {
        val cache = MixSquarePublishCatalogSessionCache()
    }
}
