/*
 * Loads more of the discovery feed only while scrolling down, when no load or error is pending and
 * more pages exist. The feed must also be within five items of its end. The load is skipped unless
 * the paging query and the fragment both still match the view's current sort and filter. That
 * check keeps a page from being appended to a feed that has switched selection.
 */
package com.fenritia.cloudsleep.main.mix

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/** Requests the next page when the feed is scrolled down close to its last loaded item. */
class DiscoveryScrollListener(private val view: DiscoveryFeedPageView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val state = view.pagingState ?: return
        val selection = view.selection ?: return
        // Upward or sideways scrolling never triggers a load.
        if (dy <= 0 || state.isLoading || !state.hasMore || state.hasError) return
        if (state.query?.sort != selection.sort || state.query?.filter?.key() != selection.filter.key()) return
        val manager = recyclerView.layoutManager as? StaggeredGridLayoutManager ?: return
        // Takes the furthest position across all grid spans. With 20 items, loading starts once
        // some span reaches position 15.
        if ((manager.findLastVisibleItemPositions(null).maxOrNull() ?: 0) < view.feedAdapter.currentList.size - 5) return
        val fragment = view.clickHandler.fragment
        // The fragment's selection must also match, so the fragment's view model never loads for a
        // selection that is no longer shown.
        if (fragment.sort != selection.sort || fragment.filter.key() != selection.filter.key()) return
        val loader = fragment.viewModel
        loader.loadMore()
    }
}
