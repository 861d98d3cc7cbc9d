/*
 * Shows one page card per discovery selection (a sort plus filter) in a RecyclerView and passes
 * shared state to the cards that are bound. Paging states are cached per selection in stateStore,
 * and updateState pushes them to live matching holders. The overlay, label, footer and playback
 * fields are read only in onBindViewHolder, so changing them takes effect on the next bind.
 * Binding adds to holders, recycling removes, and detaching cancels and clears them all.
 */
package com.fenritia.cloudsleep.main.mix

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryPagingState
import com.fenritia.cloudsleep.playback.session.PlaybackSession

class DiscoveryFeedPagerAdapter(
    private val callbacks: DiscoveryFeedClickHandler
) : RecyclerView.Adapter<DiscoveryFeedPagerAdapter.PageHolder>() {
    private val stateStore = DiscoveryFeedPageStateStore()
    internal val pageStateStore: DiscoveryFeedPageStateStore get() = stateStore
    /**
     * Bound page holders that resetSelection, updateState and cancelAll send their changes to.
     */
    val holders = LinkedHashSet<PageHolder>()
    var selections: List<DiscoverySelection> = emptyList()
    var ownerId: String = ""
    var overlayStates: Map<MixUiKey, DiscoveryOverlayState> = emptyMap()
    var labelStates: Map<MixUiKey, DiscoveryPerItemState> = emptyMap()
    var footerStates: Map<MixUiKey, DiscoveryFooterState> = emptyMap()
    var playbackSnapshot: PlaybackSession = PlaybackSession()
    var isPlaying: Boolean = false

    init {
        // Stable ids depend on getItemId giving equal ids for equal sort and filter keys.
        setHasStableIds(true)
    }

    fun replaceSelections(newSelections: List<DiscoverySelection>) {
        val oldSelections = selections
        val diff = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldSelections.size

            override fun getNewListSize(): Int = newSelections.size

            override fun areItemsTheSame(
                oldItemPosition: Int,
                newItemPosition: Int
            ): Boolean {
                val old = oldSelections[oldItemPosition]
                val new = newSelections[newItemPosition]
                // Two selections are the same page when sort and filter value match;
                // areContentsTheSame then uses full equality to decide whether the page is
                // rebound.
                return old.sort == new.sort && old.filter.value == new.filter.value
            }

            override fun areContentsTheSame(
                oldItemPosition: Int,
                newItemPosition: Int
            ): Boolean = oldSelections[oldItemPosition] == newSelections[newItemPosition]
        }
        DiffUtil.calculateDiff(diff).dispatchUpdatesTo(this)
        selections = newSelections
    }

    fun resetSelection(selection: DiscoverySelection) {
        // Only selections with no cached paging state are reset; a selection that already has one
        // leaves its cards untouched.
        if (stateStore.states[selection] != null) return
        holders.filter { it.card.selection == selection }.forEach { it.card.resetState() }
    }

    fun updateState(state: DiscoveryPagingState) {
        // A state without a query cannot be mapped to a selection and is dropped.
        val query = state.query ?: return
        val selection = DiscoverySelection(query.sort, query.filter)
        val previous = stateStore.states[selection]
        // An equal state emitted twice does not rebind the cards.
        if (previous == state) return
        stateStore.states[selection] = state
        holders.filter { it.card.selection == selection }.forEach { it.card.bindState(state) }
    }

    fun cancelAll() {
        holders.forEach { it.card.cancelPending() }
    }

    override fun getItemCount(): Int = selections.size

    override fun getItemId(position: Int): Long {
        val selection = selections[position]
        // The key joins the sort wire value and the filter value with a bar, so a page keeps its
        // id when the list is reordered.
        val key = "${selection.sort.wireValue}|${selection.filter.value}"
        // 64-bit FNV-1a hash of the selection key
        var hash = -3750763034362895579L
        for (ch in key) {
            hash = (hash xor ch.code.toLong()) * 1099511628211L
        }
        return hash
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PageHolder = PageHolder(DiscoveryFeedPageView(parent, callbacks))

    override fun onBindViewHolder(
        holder: PageHolder,
        position: Int
    ) {
        holders += holder
        val selection = selections[position]
        val state = stateStore.states[selection]
        val ownerId = this.ownerId
        // A holder reused for another selection or owner has its pending work cancelled, its
        // scroll stopped, its inner list hidden and bindGeneration incremented; rebinding the same
        // selection and owner only refreshes state.
        if (holder.card.selection != selection || holder.card.ownerId != ownerId) {
            holder.card.cancelPending()
            holder.card.selection = selection
            holder.card.ownerId = ownerId
            holder.card.revealPending = true
            val recyclerView = holder.card.recyclerView
            recyclerView.stopScroll()
            recyclerView.visibility = View.INVISIBLE
            holder.card.bindGeneration += 1L
        }
        val feedAdapter = holder.card.feedAdapter
        feedAdapter.updateOwner(ownerId)
        // With no cached state the card is reset rather than left showing an earlier page.
        if (state == null) {
            holder.card.resetState()
        } else {
            holder.card.bindState(state)
        }
        holder.card.updateOverlay(overlayStates)
        holder.card.updateLabels(labelStates)
        holder.card.updateFooters(footerStates)
        // Each differing field sends its own playback payload, so when both the snapshot and
        // isPlaying changed the inner adapter is notified twice.
        if (feedAdapter.playbackSnapshot != playbackSnapshot) {
            feedAdapter.playbackSnapshot = playbackSnapshot
            feedAdapter.notifyPayload("playback")
        }
        if (feedAdapter.isPlaying == isPlaying) return
        feedAdapter.isPlaying = isPlaying
        feedAdapter.notifyPayload("playback")
    }

    override fun onViewRecycled(holder: PageHolder) {
        holder.card.cancelPending()
        holder.card.bindGeneration += 1L
        holder.card.revealPending = true
        val recyclerView = holder.card.recyclerView
        recyclerView.stopScroll()
        recyclerView.visibility = View.INVISIBLE
        val feedAdapter = holder.card.feedAdapter
        // Clearing loading and the list means a recycled card shows no stale items when it is
        // bound again.
        feedAdapter.setLoading(false)
        feedAdapter.submitList(emptyList())
        holder.card.pendingState = null
        holders -= holder
        super.onViewRecycled(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Pending work on every tracked card is cancelled before the set is emptied.
        cancelAll()
        holders.clear()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    inner class PageHolder(
        val card: DiscoveryFeedPageView
    ) : RecyclerView.ViewHolder(card)
}
