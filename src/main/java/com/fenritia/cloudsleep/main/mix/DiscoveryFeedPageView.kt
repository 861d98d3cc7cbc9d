/*
 * Builds the views of the discovery feed: a page with a two-column staggered list and a status
 * line over it, the card each post is drawn in, its view holders, and a Glide listener for card
 * covers. bindState hands a paging state to MixSquareFeedAdapter and reveals the list once the
 * diff is committed. bindGeneration and pendingState let a commit from an older bind be dropped.
 * Per-post state maps keyed by MixUiKey go to the adapter, which redraws cards with the "playback"
 * payload. Cards send taps to the adapter's postActions.
 */
package com.fenritia.cloudsleep.main.mix

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryPagingState
import com.fenritia.cloudsleep.mixsquare.domain.InteractionState
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlaybackState
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewState
import com.fenritia.cloudsleep.playback.session.PlaybackSession
import kotlin.math.roundToInt

/**
 * One page of the discovery pager: the posts of one sort and filter in two staggered columns, a
 * status line (loading, empty, failed: a tap retries) and paging as the list nears its end.
 */
class DiscoveryFeedPageView(parent: ViewGroup, callbacks: DiscoveryFeedClickHandler) : FrameLayout(parent.context) {
    /**
     * Kept so refresh can reach the fragment and the cards their actions.
     */
    val clickHandler = callbacks
    /**
     * While this is null, refresh does nothing.
     */
    var selection: DiscoverySelection? = null
    /**
     * updateLabels passes on only the states whose key's ownerId equals this value.
     */
    var ownerId: String = ""
    /**
     * reveal clears this. Nothing in this class sets it back to true.
     */
    var revealPending = true
    /**
     * bindState captures this before submitting. If a caller raises it before the diff commits,
     * that bind's reveal is skipped.
     */
    var bindGeneration = 0L
    var pagingState: DiscoveryPagingState? = null
    /**
     * The state whose diff has not committed yet. The commit callback clears it, and so does
     * cancelPending.
     */
    var pendingState: DiscoveryPagingState? = null
    /**
     * This and hasMore are copied from each bound state and reset to null and true by resetState.
     */
    var nextCursor: String? = null
    var hasMore = true
    /**
     * Only postActions carry behaviour here. The other three callbacks do nothing.
     */
    val feedAdapter = MixSquareFeedAdapter(callbacks.postActions, {}, {}, {})
    val recyclerView = RecyclerView(context).apply {
        layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        adapter = feedAdapter
        // With clipToPadding off, cards scroll through the side and bottom padding. There is no
        // top padding.
        clipToPadding = false
        val pad = (8 * resources.displayMetrics.density).roundToInt()
        setPadding(pad, 0, pad, pad)
    }
    val statusView = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 13f
        setTextColor(Color.parseColor("#A6B4C8"))
        // A tap on the status line (loading, empty or failed) asks for a refresh. That only
        // happens when this page is the one the fragment shows.
        setOnClickListener { refresh() }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The status line sits centred over the list in the same frame, so the list stays in place
        // behind it.
        addView(statusView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The listener is given the page itself rather than the adapter.
        recyclerView.addOnScrollListener(DiscoveryScrollListener(this))
    }

    /** Nothing loaded for this page yet: an empty list and the loading line. */
    fun resetState() {
        pagingState = null; nextCursor = null; hasMore = true
        feedAdapter.setLoading(false)
        feedAdapter.submitList(emptyList())
        // The empty list is shown at once, so only the loading line is seen.
        reveal()
        showStatus(R.string.mix_discovery_loading)
    }

    fun bindState(state: Any) {
        // Anything other than a DiscoveryPagingState is ignored.
        val paging = state as? DiscoveryPagingState ?: return
        pagingState = paging; nextCursor = paging.nextCursor; hasMore = paging.hasMore
        // Captured now because the submitList callback runs later, after the diff is committed.
        val generation = bindGeneration
        pendingState = paging
        feedAdapter.setLoading(paging.isLoadingMore)
        // Suppose A is bound, then B is bound before A commits. A's callback then finds
        // pendingState is B, not A, and returns. Only B's callback reveals the list.
        feedAdapter.submitList(paging.posts) {
            if (generation != bindGeneration || pendingState !== paging) return@submitList
            pendingState = null
            reveal()
        }
        when {
            // Posts hide the status line even while a load or refresh runs, or after an error.
            paging.posts.isNotEmpty() -> statusView.visibility = View.GONE
            // && binds tighter than ||. A page not yet loaded and with no error counts as loading.
            // With isLoaded false and an errorMessage set, the next branch shows the failure.
            paging.isLoading || paging.isRefreshing || !paging.isLoaded && paging.errorMessage == null -> showStatus(R.string.mix_discovery_loading)
            // Reached only when there are no posts and nothing is loading. A loaded page with no
            // error and no posts falls through to the empty text.
            paging.errorMessage != null -> showStatus(R.string.mix_discovery_load_failed)
            else -> showStatus(R.string.mix_discovery_empty)
        }
    }

    /**
     * The list's visibility is left as it is.
     */
    private fun showStatus(text: Int) {
        statusView.setText(text)
        statusView.visibility = View.VISIBLE
    }

    private fun reveal() {
        revealPending = false
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * A commit still waiting then skips its reveal, because pendingState no longer matches.
     */
    fun cancelPending() {
        pendingState = null
    }

    /**
     * Clears the adapter's loading flag without touching its list.
     */
    fun cancelLoading() {
        feedAdapter.setLoading(false)
    }

    /** Loads this page again, when it is the page the fragment shows. */
    fun refresh() {
        val fragment = clickHandler.fragment
        val selection = selection ?: return
        // Filters are compared by key() rather than by equality, so a filter rebuilt with the same
        // key still counts as this page.
        if (fragment.sort == selection.sort && fragment.filter.key() == selection.filter.key()) fragment.viewModel.refresh()
    }

    /**
     * Interaction states go to the adapter unfiltered, unlike the playback states.
     */
    fun updateOverlay(states: Map<MixUiKey, DiscoveryOverlayState>) = feedAdapter.updateInteractions(states)

    fun updateLabels(states: Map<MixUiKey, DiscoveryPerItemState>) {
        // For example, with ownerId "a", an entry keyed (owner "a", post "p1") is passed on as
        // "p1" → state. Entries for other owners are dropped.
        feedAdapter.setPlaybackStates(states.filterKeys { it.ownerId == ownerId }.mapKeys { it.key.postId })
        feedAdapter.notifyPayload("playback")
    }

    fun updateFooters(states: Map<MixUiKey, DiscoveryFooterState>) {
        // The footer texts themselves are not passed on. Any non-empty map only triggers a redraw
        // with the "playback" payload.
        if (states.isNotEmpty()) feedAdapter.notifyPayload("playback")
    }

    /**
     * This and applyAccessStates are aliases for updateOverlay and updateLabels.
     */
    fun applyInteractions(states: Map<MixUiKey, DiscoveryOverlayState>) = updateOverlay(states)

    fun applyAccessStates(states: Map<MixUiKey, DiscoveryPerItemState>) = updateLabels(states)
}

/** A post's card in the feed: cover with badge and play count, title, sound tags, author and the actions. */
class FeedCardView(val adapter: MixSquareFeedAdapter, parent: ViewGroup) : LinearLayout(parent.context) {
    var post: MixSquarePostDto? = null
    /**
     * Rounds to the nearest pixel: 12dp at density 2.0 is 24 px.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    val coverFrame = FrameLayout(context)
    val placeholderView = View(context)
    /**
     * The cover stays invisible until MixSquareSingleFlight sees it load for this card's post.
     */
    val coverImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.INVISIBLE }
    val badgeView = TextView(context).apply { textSize = 10f; setPadding(dp(6), dp(2), dp(6), dp(2)) }
    val playCountView = TextView(context).apply { textSize = 10f; setTextColor(Color.WHITE) }
    val infoLayer = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8)) }
    val titleView = TextView(context).apply { textSize = 14f; setTextColor(Color.parseColor("#F8F9FC")); maxLines = 2 }
    val tagContainer = LinearLayout(context).apply { orientation = HORIZONTAL }
    val avatarView = ImageView(context)
    val authorNameView = TextView(context).apply { textSize = 11f; setTextColor(Color.parseColor("#A6B4C8")); maxLines = 1 }
    val officialBadgeView = TextView(context).apply { textSize = 10f; setTextColor(Color.parseColor("#F4D9A7")) }
    val playButton = actionView()
    val likeButton = actionView()
    val favoriteButton = actionView()
    val footerLayer = LinearLayout(context).apply { orientation = VERTICAL }

    private fun actionView() = TextView(context).apply {
        textSize = 11f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#F8F9FC"))
        setPadding(dp(6), dp(4), dp(6), dp(4))
    }

    init {
        orientation = VERTICAL
        // 4dp on every side, so neighbouring cards end up 8dp apart.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
        background = badgeBackground(1f, dp(12), Color.parseColor("#1A2238"), Color.parseColor("#2A3450"))
        coverFrame.addView(placeholderView, FrameLayout.LayoutParams(-1, -1))
        coverFrame.addView(coverImageView, FrameLayout.LayoutParams(-1, -1))
        infoLayer.addView(badgeView)
        // A weight-1 spacer pushes the badge to the left edge and the play count to the right.
        infoLayer.addView(View(context), LayoutParams(0, 1, 1f))
        infoLayer.addView(playCountView)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The info row lies over the top of the
        // cover.
        coverFrame.addView(infoLayer, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        // The cover has a fixed height of 176dp. Only the text below it makes cards differ in
        // height in the staggered grid.
        addView(coverFrame, LayoutParams(-1, dp(176)))
        addView(titleView, LayoutParams(-1, -2).apply { setMargins(dp(8), dp(6), dp(8), 0) })
        addView(tagContainer, LayoutParams(-1, -2).apply { setMargins(dp(8), dp(4), dp(8), 0) })
        val author = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        author.addView(avatarView, LayoutParams(dp(18), dp(18)))
        author.addView(authorNameView, LayoutParams(0, -2, 1f).apply { marginStart = dp(4) })
        author.addView(officialBadgeView)
        val actions = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Zero width with weight 1 gives the three actions equal shares of the row.
        actions.addView(playButton, LayoutParams(0, -2, 1f))
        actions.addView(likeButton, LayoutParams(0, -2, 1f))
        actions.addView(favoriteButton, LayoutParams(0, -2, 1f))
        footerLayer.addView(author)
        footerLayer.addView(actions)
        addView(footerLayer, LayoutParams(-1, -2).apply { setMargins(dp(8), dp(6), dp(8), dp(8)) })
        // Taps do nothing until a post is bound. Opening also passes the card view.
        setOnClickListener { post?.let { adapter.postActions.open(it, this) } }
        // Play gets the whole post, while like and favourite get only its id.
        playButton.setOnClickListener { post?.let(adapter.postActions.play) }
        likeButton.setOnClickListener { post?.let { adapter.postActions.like(it.postId) } }
        favoriteButton.setOnClickListener { post?.let { adapter.postActions.favorite(it.postId) } }
    }

    fun badgeBackground(alpha: Float, radius: Int, fill: Int, stroke: Int): Drawable = GradientDrawable().apply {
        // Alpha is scaled from 0..1 to 0..255: 0.5 becomes 128, since 127.5 rounds up.
        cornerRadius = radius.toFloat(); setColor(fill); setStroke(dp(1), stroke); this.alpha = (alpha * 255).roundToInt()
    }

    fun createTag(name: String): View = TextView(context).apply {
        text = name; textSize = 10f; setTextColor(Color.parseColor("#C9D3E3"))
        setPadding(dp(6), dp(2), dp(6), dp(2))
        background = badgeBackground(1f, dp(8), Color.parseColor("#14FFFFFF"), Color.parseColor("#24FFFFFF"))
    }

    /**
     * Used when a cover fails to load. The cover is hidden so the placeholder colour shows, and
     * the info row and footer stay visible.
     */
    fun showPlaceholder(color: Int) {
        placeholderView.setBackgroundColor(color)
        coverImageView.visibility = View.INVISIBLE
        infoLayer.visibility = View.VISIBLE
        footerLayer.visibility = View.VISIBLE
    }

    fun bindInteraction(state: InteractionState) {
        // Counts are shortened by PlayCountFormatter and placed into the string. The selected
        // state follows the same flags.
        likeButton.text = context.getString(if (state.isLiked) R.string.mix_square_card_liked else R.string.mix_square_card_like, PlayCountFormatter.format(state.likeCount))
        favoriteButton.text = context.getString(if (state.isFavorited) R.string.mix_square_card_favorited else R.string.mix_square_card_favorite, PlayCountFormatter.format(state.favoriteCount))
        likeButton.isSelected = state.isLiked
        favoriteButton.isSelected = state.isFavorited
        // A null play count leaves the pill's text as it was.
        state.playCount?.let { playCountView.text = context.getString(R.string.mix_square_card_play_count_pill, PlayCountFormatter.format(it)) }
    }

    /** The play action: resolving while access is asked, playing while this post's sounds or preview play. */
    fun bindPlayback(state: MixSquarePlaybackState?, preview: MixSquarePreviewState?, session: PlaybackSession, active: Boolean) {
        val postId = post?.postId.orEmpty()
        // && binds tighter than ||. With post "p1", a session identity of "square:p1" counts as
        // playing whether or not active is set. Otherwise the card is playing only if it is active
        // and the preview has a state for "p1".
        val playing = session.identity == "square:$postId" || active && preview?.stateFor(postId) != null
        playButton.setText(when {
            // Resolving takes priority over playing.
            state?.isResolving == true -> R.string.mix_square_card_resolving
            playing -> R.string.mix_square_card_playing
            else -> R.string.mix_square_card_play
        })
        playButton.isSelected = playing
    }
}

class FeedItemViewHolder(adapter: MixSquareFeedAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(FeedCardView(adapter, parent)) {
    /**
     * The cast holds because the constructor always wraps a FeedCardView.
     */
    val card: FeedCardView get() = itemView as FeedCardView
}

object FeedCardViewHolder {
    @Suppress("UNUSED_PARAMETER")
    fun tagLayoutParams(card: FeedCardView, width: Int, height: Int) = LinearLayout.LayoutParams(width, height)
}

class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

/** Shows a loaded cover over its card, or the placeholder colour when the load fails; a card rebound to another post keeps its own. */
class MixSquareSingleFlight(private val card: FeedCardView, private val postId: String, private val color: Int) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // If the card has been rebound to another post, the failure is ignored.
        if (card.post?.postId == postId) card.showPlaceholder(color)
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // Returning true tells Glide the result was handled, so the drawable is not set into a
        // card that now shows another post.
        if (card.post?.postId != postId) return true
        card.coverImageView.visibility = View.VISIBLE
        card.infoLayer.visibility = View.VISIBLE
        card.footerLayer.visibility = View.VISIBLE
        // Returning false lets Glide put the drawable into the target.
        return false
    }
}
