package com.fenritia.cloudsleep.main.mix

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryFilter
import com.fenritia.cloudsleep.mixsquare.domain.InteractionKey
import com.fenritia.cloudsleep.mixsquare.domain.InteractionState
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayState
import com.fenritia.cloudsleep.mixsquare.domain.formatMixSquareCount
import com.fenritia.cloudsleep.playback.session.PlaybackKind
import com.fenritia.cloudsleep.playback.session.PlaybackSession
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder
import com.fenritia.cloudsleep.playback.session.PlaybackTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The feed's sort, with the name the server knows it by. */
enum class DiscoverySort(val wireValue: String) { HOT("POPULAR"), LATEST("LATEST") }

/** One page of the discovery pager: a sort and a filter. */
data class DiscoverySelection(val sort: DiscoverySort, val filter: DiscoveryFilter)

/** The tag chips: the server's tags, and whether they are loading or failed. */
data class DiscoveryTagsState(
    val tags: List<com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareTagDto> = emptyList(),
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
)

/** The pages' per-post states: keyed by viewer and post. */
typealias MixUiKey = InteractionKey
typealias DiscoveryOverlayState = InteractionState
typealias DiscoveryPerItemState = MixSquarePlayState
/** A post's footer note (a failed action), none when absent. */
typealias DiscoveryFooterState = String

/** The paging states of the pages seen last (12 at most). */
internal class DiscoveryFeedPageStateStore {
    val states = StateMap(16)
}

object PlayCountFormatter {
    fun format(count: Long): String = formatMixSquareCount(count)

    /** Every sort with every filter, sort by sort: the pages of the discovery pager. */
    fun buildSelections(filters: List<DiscoveryFilter>): List<DiscoverySelection> =
        DiscoverySort.entries.flatMap { sort -> filters.map { DiscoverySelection(sort, it) } }
}

/** What the app plays now, as the feed compares it: a blank session when nothing plays. */
fun PlaybackSession(): PlaybackSession = PlaybackSession("", PlaybackKind.MIX)

val PlaybackSessionHolder.snapshots: Flow<PlaybackSession>
    get() = state.map { if (it.transport == PlaybackTransport.PLAYING) it.current ?: PlaybackSession() else PlaybackSession() }.distinctUntilChanged()

/** The publish button: a rounded outline whose rim glows in a loop while enabled. */
class RimAnimatedButton(context: Context) : LinearLayout(context) {
    private val rim = GradientDrawable().apply {
        cornerRadius = 16 * resources.displayMetrics.density
        setColor(Color.parseColor("#33FFFFFF"))
        setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.parseColor("#F1D198"))
    }
    private var animator: ValueAnimator? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val pad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        background = rim
    }

    fun setRimAnimationEnabled(enabled: Boolean) {
        if (enabled == (animator != null)) return
        animator?.cancel()
        animator = if (enabled) ValueAnimator.ofInt(90, 255).apply {
            duration = 1200L; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { rim.alpha = it.animatedValue as Int }
            start()
        } else null
        if (!enabled) rim.alpha = 255
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator?.let { if (!it.isStarted) it.start() }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}

/** Holds the feed pager and tells [onVisible] when it comes into view or leaves it. */
class ReferralCandidate(child: View, private val onVisible: (Boolean) -> Unit) : FrameLayout(child.context) {
    init {
        addView(child, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        onVisible(isVisible)
    }
}

/** A deferred feed load (none is kept in this version). */
interface ReferralOwnerProvider

/** The gate of the detail screen's opening: one may open at a time until the fragment resumes. */
class DiscoveryResumeGate {
    val opening = java.util.concurrent.atomic.AtomicBoolean(false)
}

enum class MixLeafDirection { PREVIOUS, NEXT }

/** A place in the mix home's order: a discovery page, a sound category, or the favourites. */
sealed interface MixLeafPosition
data class DiscoveryItem(val sort: DiscoverySort, val filter: DiscoveryFilter) : MixLeafPosition
data class CategoryItem(val categoryId: Int) : MixLeafPosition
data object LikeItem : MixLeafPosition

class TabHolder(val container: View, val label: TextView, val indicator: View)

/** A chip of the sound library: its title, its icon and whether it is the "all" chip. */
data class TabItem(val label: String, val icon: String, val all: Boolean)

/** What a feed card's taps do: open the post, play it, like it, favourite it. */
class MixSquarePostActionHandler(
    val open: (MixSquarePostDto, View) -> Unit,
    val play: (MixSquarePostDto) -> Unit,
    val like: (String) -> Unit,
    val favorite: (String) -> Unit,
)

/** The feed's posts compare by id, then by content. */
object MixSquarePublishSubmitCoordinator {
    val DIFF_CALLBACK = object : DiffUtil.ItemCallback<MixSquarePostDto>() {
        override fun areItemsTheSame(oldItem: MixSquarePostDto, newItem: MixSquarePostDto) = oldItem.postId == newItem.postId
        override fun areContentsTheSame(oldItem: MixSquarePostDto, newItem: MixSquarePostDto) = oldItem == newItem
    }
}

/** The discovery pages' click targets, all through [fragment]. */
class DiscoveryFeedClickHandler(val fragment: DiscoveryFragment) {
    val postActions = MixSquarePostActionHandler(PostClickRef(this), PlayClickRef(this), LikeClickRef(this), FavoriteClickRef(this))
}
