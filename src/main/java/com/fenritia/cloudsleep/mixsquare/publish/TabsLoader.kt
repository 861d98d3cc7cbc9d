/*
 * Starts one TabLoadBlock per requested tab concurrently in the caller's scope and collects their
 * item lists and failure flags.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.models.AudioTabBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class TabsLoader(
  private val tabsToLoad: List<AudioTabBean>,
  private val cached: MixSquarePublishCachedCatalog?,
  private val store: MixSquarePublishAudioCatalogStore,
) : suspend (CoroutineScope) -> List<Pair<MixSquarePublishTabItems, Boolean>> {
  override suspend operator fun invoke(scope: CoroutineScope): List<Pair<MixSquarePublishTabItems, Boolean>> {
    // awaitAll returns the results in the same order as tabsToLoad, and a store failure in one tab
    // only falls back for that tab.
    return tabsToLoad.map { tab -> scope.async { TabLoadBlock(tab, cached, store)() } }.awaitAll()
  }
}
