/*
 * Loads one tab's items from the store, falls back to cached items when that load throws, and
 * reports whether it failed.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioTabBean

internal class TabLoadBlock(
  private val tab: AudioTabBean,
  private val cached: MixSquarePublishCachedCatalog?,
  private val store: MixSquarePublishAudioCatalogStore,
) : suspend () -> Pair<MixSquarePublishTabItems, Boolean> {
  override suspend operator fun invoke(): Pair<MixSquarePublishTabItems, Boolean> {
    // runCatching turns a thrown load error into a failed result instead of propagating it.
    val loaded = runCatching { store.normalizedPage(tab.categoryId) }
    // Items cached for this tab, used when the load fails
    val fallback = if (tab.isAll() || tab.categoryId == 100) {
      // The all tab and category 100 use the cached allTab; other tabs take the first cached tab
      // with the same category id.
      cached?.allTab?.items
    } else {
      cached?.tabs?.firstOrNull { it.tab.categoryId == tab.categoryId }?.items
    }.orEmpty()
    // Returns copies of the tab and items, paired with true only when the store load failed.
    return MixSquarePublishTabItems(
        tab = tab.copy(), items = (loaded.getOrNull() ?: fallback).map { it.copy() }
    ) to loaded.isFailure
  }
}
