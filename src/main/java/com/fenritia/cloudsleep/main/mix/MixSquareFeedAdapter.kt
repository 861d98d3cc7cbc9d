/*
 * Drives a staggered feed of mix posts: a ListAdapter renders each post as a card and can append
 * one extra loading row after the list. Interaction, playback and preview state live in maps
 * outside the posts and are looked up by post id at bind time. Setters for that state only store
 * the new values, except the owner and interaction updates, which also mark the affected rows
 * changed. Partial refreshes use the interaction and playback payload strings, so only those card
 * parts are rebound. Each full bind restarts the cover load through Glide, and recycling cancels
 * it.
 */
package com.fenritia.cloudsleep.main.mix

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.domain.InteractionKey
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlaybackState
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewState
import com.fenritia.cloudsleep.playback.session.PlaybackSession
import cover.CoverSourceResolver
import java.util.Locale
import kotlin.math.roundToInt

class MixSquareFeedAdapter(
    val postActions: MixSquarePostActionHandler,
    val onPostClick: (MixSquarePostDto) -> Unit,
    val onRecipeClick: (String) -> Unit,
    val onAuthorClick: (String) -> Unit,
) : ListAdapter<MixSquarePostDto, RecyclerView.ViewHolder>(MixSquarePublishSubmitCoordinator.DIFF_CALLBACK) {
    /**
     * When true, one loading row follows the posts; it is counted by getItemCount and removed
     * again by setShowFooter.
     */
    private var showFooter = false
    /**
     * Forms the first half of every interaction lookup key, so changing it changes which stored
     * state each row resolves to.
     */
    private var ownerId: String = ""
    private var interactionsByKey: Map<InteractionKey, com.fenritia.cloudsleep.mixsquare.domain.InteractionState> = emptyMap()
    private var playbackStates: Map<String, MixSquarePlaybackState> = emptyMap()
    private var previewStates: Map<String, MixSquarePreviewState> = emptyMap()
    /**
     * Renames the generated setter on the JVM, because otherwise it would share a signature with
     * the setPlaybackSession function below.
     */
    @set:JvmName("assignPlaybackSession")
    var playbackSession: PlaybackSession = PlaybackSession()
    private var isPlaybackActive: Boolean = false
    /**
     * Both delegated properties read and write the same backing fields as playbackSession and
     * setPlaybackActive, so either name sees the other's writes.
     */
    var playbackSnapshot: PlaybackSession by ::playbackSession
    var isPlaying: Boolean by ::isPlaybackActive

    init {
        // Item ids come from getItemId, which hashes the post id and gives the footer a fixed id.
        setHasStableIds(true)
    }

    fun setOwnerId(ownerId: String) {
        // Rows are refreshed only when the owner really changes, because every row's interaction
        // lookup depends on this value.
        if (this.ownerId == ownerId) return
        this.ownerId = ownerId
        notifyAllItemsChanged(INTERACTION_PAYLOAD)
    }

    fun updateOwner(ownerId: String) = setOwnerId(ownerId)

    fun bindOwner(ownerId: String) = setOwnerId(ownerId)

    fun notifyPayload(payload: String) = notifyAllItemsChanged(payload)

    fun setLoading(loading: Boolean) = setShowFooter(loading)

    /**
     * Stored state for the current owner wins; without it the counts and flags come straight from
     * the post, so a post with no stored entry still shows its server values.
     */
    private fun resolveInteraction(post: MixSquarePostDto): com.fenritia.cloudsleep.mixsquare.domain.InteractionState {
        return interactionsByKey[InteractionKey(ownerId, post.postId)]
            ?: com.fenritia.cloudsleep.mixsquare.domain.InteractionState(
                postId = post.postId,
                liked = post.liked,
                likeCount = post.likeCount,
                favorited = post.favorited,
                favoriteCount = post.favoriteCount,
                playCount = post.playCount,
            )
    }

    fun updateInteractions(
        items: Map<InteractionKey, com.fenritia.cloudsleep.mixsquare.domain.InteractionState>,
    ) {
        // The old map is kept so it can be compared key by key with the new one before rows are
        // refreshed.
        val previous = interactionsByKey
        interactionsByKey = items
        // 只刷新状态有变化的帖子
        val changedPostIds = (previous.keys + items.keys)
            .asSequence()
            .filter { previous[it] != items[it] }
            .map(InteractionKey::postId)
            .toSet()
        // Keys present in only one map also count as changed, so a post whose entry was removed
        // falls back to its own values.
        notifyInteractionChanged(INTERACTION_PAYLOAD, changedPostIds)
    }

    /**
     * Scans the whole current list, so every row holding a changed post id is refreshed,
     * duplicates included; an empty set skips the scan.
     */
    fun notifyInteractionChanged(payload: String, changedPostIds: Set<String?>) {
        if (changedPostIds.isEmpty()) return
        currentList.forEachIndexed { index, post ->
            if (post.postId in changedPostIds) {
                notifyItemChanged(index, payload)
            }
        }
    }

    fun notifyAllItemsChanged(payload: String) {
        if (currentList.isEmpty()) return
        notifyItemRangeChanged(0, currentList.size, payload)
    }

    /**
     * Only stores the map; cards show it at their next full bind or playback-payload bind.
     */
    fun setPlaybackStates(items: Map<String, MixSquarePlaybackState>) {
        playbackStates = items
    }

    fun setPreviewStates(items: Map<String, MixSquarePreviewState>) {
        previewStates = items
    }

    fun setPlaybackSession(session: PlaybackSession) {
        playbackSession = session
    }

    fun setPlaybackActive(active: Boolean) {
        isPlaybackActive = active
    }

    /**
     * The footer position is read before the flag flips. With 10 posts, showing inserts at 10 (old
     * count 10); hiding removes at 11 − 1 = 10.
     */
    fun setShowFooter(visible: Boolean) {
        if (showFooter == visible) return
        val footerPosition = itemCount
        showFooter = visible
        if (visible) {
            notifyItemInserted(footerPosition)
        } else {
            notifyItemRemoved(footerPosition - 1)
        }
    }

    /**
     * The footer adds exactly one row beyond the list and never enters currentList.
     */
    override fun getItemCount(): Int = super.getItemCount() + if (showFooter) 1 else 0

    override fun getItemId(position: Int): Long {
        return if (position < currentList.size) {
            // Stable ids come from the post id's hash, so two different ids with equal hashes
            // would share an item id.
            currentList[position].postId.hashCode().toLong()
        } else {
            // The footer gets one fixed id, which is possible only because there is never more
            // than one footer.
            Long.MIN_VALUE
        }
    }

    /**
     * Positions past the list, which can only be the footer, get the loading type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < currentList.size) VIEW_TYPE_ITEM else VIEW_TYPE_LOADING
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer holder has nothing to bind, so it returns here before currentList is indexed.
        val h = holder as? FeedItemViewHolder ?: return
        val post = currentList[position]
        val interactionState = resolveInteraction(post)
        val playbackState = playbackStates[post.postId]
        val previewState = previewStates[post.postId]
        val session = playbackSession
        val active = isPlaybackActive
        h.card.post = post

        val rawTitle = post.title
        // Tier matching ignores case, so "premium" and "Member" both turn on the membership badge.
        val membership = post.membershipRequired || post.accessTier.equals("PREMIUM", ignoreCase = true) || post.accessTier.equals("MEMBER", ignoreCase = true)
        // Blank names are dropped and repeats collapsed. With five distinct names, two chips show
        // and the rest become "+3".
        val names = post.recipe
            .asSequence()
            .mapNotNull { it.name?.takeIf(String::isNotBlank) }
            .filter(String::isNotEmpty)
            .distinct()
            .toList()
        val visibleTags = names.take(2)
        val hiddenTagCount = (names.size - visibleTags.size).coerceAtLeast(0)
        // Key "level_3" becomes LEVEL_3 and gives level 3. An empty key uses authorLevel if it is
        // in 1..8. "LEVEL_12" is out of range and not empty, so it falls to level 1.
        val authorIconRes = post.authorAvatarKey
            .trim()
            .uppercase(Locale.ROOT)
            .let { avatarKey ->
                if (avatarKey == "CLOUDSLEEP_LOGO") {
                    R.drawable.ic_level_logo
                } else {
                    val avatarLevel = avatarKey.removePrefix("LEVEL_").toIntOrNull()?.takeIf { it in 1..8 }
                    val profileLevel = post.authorLevel?.takeIf { avatarKey.isEmpty() && it in 1..8 }
                    val level = avatarLevel ?: profileLevel ?: 1
                    when (level) {
                        2 -> R.drawable.ic_level_2
                        3 -> R.drawable.ic_level_3
                        4 -> R.drawable.ic_level_4
                        5 -> R.drawable.ic_level_5
                        6 -> R.drawable.ic_level_6
                        7 -> R.drawable.ic_level_7
                        8 -> R.drawable.ic_level_8
                        else -> R.drawable.ic_level_1
                    }
                }
            }
        // Only the first recipe item supplies the placeholder color; a missing or blank value uses
        // the default slate color.
        val officialColor = post.recipe.firstOrNull()?.bgIconColor.orEmpty().ifBlank { "#7085A8" }
        val playCountText = PlayCountFormatter.format(post.playCount)
        h.card.titleView.text = rawTitle.trim().ifEmpty { h.card.context.getString(R.string.mix_square_card_empty_title) }
        h.card.playCountView.text = h.card.context.getString(R.string.mix_square_card_play_count_pill, playCountText)
        h.card.badgeView.apply {
            val accent = if (membership) "#F4D9A7" else "#B8E0D2"
            setText(if (membership) R.string.mix_square_card_premium else R.string.mix_square_card_free)
            setTextColor(Color.parseColor(accent))
            background = h.card.badgeBackground(0.7f, h.card.dp(9), Color.parseColor(if (membership) "#1CF4D9A7" else "#1AB8E0D2"), Color.parseColor(if (membership) "#4DF4D9A7" else "#47B8E0D2"))
        }
        // Recycled cards still hold chips from an earlier post, so they are cleared before new
        // ones are added.
        h.card.tagContainer.removeAllViews()
        visibleTags.forEach { name ->
            h.card.tagContainer.addView(h.card.createTag(name), FeedCardViewHolder.tagLayoutParams(h.card, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = h.card.dp(4) })
        }
        if (hiddenTagCount > 0) {
            h.card.tagContainer.addView(h.card.createTag("+$hiddenTagCount"), FeedCardViewHolder.tagLayoutParams(h.card, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        h.card.avatarView.setImageResource(authorIconRes)
        h.card.authorNameView.text = post.authorName.ifBlank { h.card.context.getString(R.string.mix_square_default_author_name) }
        h.card.officialBadgeView.visibility = if (post.authorType.equals("OFFICIAL", ignoreCase = true)) View.VISIBLE else View.GONE
        h.card.officialBadgeView.text = post.officialBadge.ifBlank { h.card.context.getString(R.string.mix_square_card_official_badge) }
        // A malformed color string from the recipe makes parseColor throw, and runCatching then
        // uses the default color.
        val placeholderColor = runCatching { Color.parseColor(officialColor) }.getOrDefault(Color.parseColor("#7085A8"))

        // 按封面宽高比计算封面高度，限制在 144dp 到 218dp 之间
        val coverWidth = (post.coverWidth ?: post.coverImage?.width ?: 3).coerceAtLeast(1)
        // The height is not clamped here; zero or negative values give a small height that the
        // clamp below raises to 144dp.
        val coverHeight = post.coverHeight ?: post.coverImage?.height ?: 4
        h.card.coverFrame.updateLayoutParams<LinearLayout.LayoutParams> {
            // Default 3:4 gives 176 × 4 / 3 ≈ 235dp, clamped to 218dp. A square cover stays 176dp,
            // and 16:9 gives about 99dp, raised to 144dp.
            height = (h.card.dp(176).toFloat() * coverHeight / coverWidth).roundToInt().coerceIn(h.card.dp(144), h.card.dp(218))
        }

        val coverImageView = h.card.coverImageView
        // The earlier request on this view is cancelled first so a late cover from the previous
        // post cannot land on this card.
        Glide.with(coverImageView).clear(coverImageView)
        coverImageView.visibility = View.INVISIBLE
        val coverSource = CoverSourceResolver.resolve(post)
        if (coverSource == null) {
            h.card.showPlaceholder(placeholderColor)
        } else {
            // While a cover is loading, the placeholder gets a fixed dark color and the text
            // layers stay hidden; the listener gets the card, post id and fallback color.
            h.card.placeholderView.setBackgroundColor(Color.parseColor("#20283A"))
            h.card.infoLayer.visibility = View.INVISIBLE
            h.card.footerLayer.visibility = View.INVISIBLE
            // The post id is captured when the request starts and handed to the listener together
            // with the card.
            val requestPostId = post.postId
            Glide.with(coverImageView)
                .load(coverSource.url())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .listener(MixSquareSingleFlight(h.card, requestPostId, placeholderColor))
                .into(coverImageView)
        }

        // Interaction and playback are bound last, using the same routines as the payload path
        // below.
        h.card.bindInteraction(interactionState)
        h.card.bindPlayback(playbackState, previewState, session, active)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_LOADING) {
            val container = FrameLayout(parent.context).apply {
                // Footer sizes use the system display density rather than the parent's resources:
                // at least 64dp tall, with a centered 28dp spinner.
                minimumHeight = (64 * Resources.getSystem().displayMetrics.density).roundToInt()
                val spinner = ProgressBar(context).apply {
                    indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#E2BC71"))
                }
                addView(
                    spinner,
                    FrameLayout.LayoutParams(
                        (28 * Resources.getSystem().displayMetrics.density).roundToInt(),
                        (28 * Resources.getSystem().displayMetrics.density).roundToInt(),
                        Gravity.CENTER,
                    ),
                )
            }
            LoadingViewHolder(container)
        } else {
            FeedItemViewHolder(this, parent)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // At attach the layout params are of the staggered grid's type, so the footer can be set
        // to span every column.
        if (holder is LoadingViewHolder) {
            (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
        }
    }

    // 回收时取消旧图加载并清理封面状态
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? FeedItemViewHolder)?.let { h ->
            Glide.with(h.card.coverImageView.context.applicationContext).clear(h.card.coverImageView)
            // The card is left hidden and its post cleared so no stale post stays linked to a
            // recycled view.
            h.card.coverImageView.visibility = View.INVISIBLE
            h.card.post = null
        }
        super.onViewRecycled(holder)
    }

    // 有 payload 时只局部刷新，无 payload 走完整 bind
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val feedHolder = holder as? FeedItemViewHolder
        if (feedHolder != null && payloads.isNotEmpty()) {
            // Both payloads may arrive in one batch, and each is handled independently.
            if (INTERACTION_PAYLOAD in payloads) {
                val post = currentList[position]
                val interactionState = resolveInteraction(post)
                feedHolder.card.bindInteraction(interactionState)
            }
            if (PLAYBACK_PAYLOAD in payloads) {
                val post = currentList[position]
                val playbackState = playbackStates[post.postId]
                val previewState = previewStates[post.postId]
                val session = playbackSession
                val active = isPlaybackActive
                feedHolder.card.bindPlayback(playbackState, previewState, session, active)
            }
            // Payloads that are neither string still return here, so they cause no rebind at all.
            return
        }
        // With no payloads, or for the footer holder, the base class calls the two-argument bind
        // above.
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Payload strings are compared by equality within the payload list, so notifyPayload callers
     * must pass exactly these values.
     */
    private companion object {
        const val VIEW_TYPE_ITEM = 1

        const val VIEW_TYPE_LOADING = 2

        const val INTERACTION_PAYLOAD = "interaction"

        const val PLAYBACK_PAYLOAD = "playback"
    }
}
