/*
 * Builds and drives the mix discovery screen entirely in code: a sort row with a publish button, a
 * horizontally scrolling filter row, and a horizontal pager whose pages each pair one sort with
 * one filter. Tapping a sort or filter chip moves the pager to the matching page. Page selection
 * then writes the sort and filter back, redraws both rows and asks the view model to load that
 * selection. Feed state is tied to an owner key built from the login state plus the session
 * generation, and states for any other owner or generation are dropped. Login and publish run
 * through activity-result launchers, and a successful login resumes a pending playback or screen.
 */
package com.fenritia.cloudsleep.main.mix

import com.fenritia.cloudsleep.utils.UserSession as CurrentUserIdProvider
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.login.LoginActivity
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareTagDto
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryFilter
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryPagingState
import com.fenritia.cloudsleep.mixsquare.domain.FilterAll
import com.fenritia.cloudsleep.mixsquare.domain.FilterAlternate
import com.fenritia.cloudsleep.mixsquare.domain.PlayRequestTracker
import com.fenritia.cloudsleep.mixsquare.domain.TagFilter
import com.fenritia.cloudsleep.mixsquare.domain.ToggleResult
import com.fenritia.cloudsleep.mixsquare.draft.DraftCoverStore
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftRepository
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareLocalDraft
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewRepositoryHolder
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import identity.GuestIdProvider
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.database.DatabaseManager as DatabaseProvider

class DiscoveryFragment : Fragment() {
    lateinit var rootLayout: LinearLayout
    lateinit var sortRow: LinearLayout
    lateinit var sortOptionsRow: LinearLayout
    lateinit var filterScroller: HorizontalScrollView
    lateinit var filterRow: LinearLayout
    lateinit var feedPager: ViewPager2
    lateinit var feedPagerAdapter: DiscoveryFeedPagerAdapter
    var addButton: RimAnimatedButton? = null
    /**
     * Set by the pager wrapper's visibility callback. Together with the resumed state it gates the
     * publish button's rim animation, and refreshIfNeeded does nothing while it is false.
     */
    var visible: Boolean = false
    var cachedLoad: ReferralOwnerProvider? = null

    val viewModel by viewModels<MixSquareDiscoveryViewModel>()
    var tags: List<MixSquareTagDto> = emptyList()
    var sort: DiscoverySort = DiscoverySort.HOT
    var filter: DiscoveryFilter = FilterAll
    /**
     * Class name to open once login returns OK. Starting login for card playback or a reaction
     * clears it, so only the latest request is resumed.
     */
    var pendingClassName: String? = null
    /**
     * Preview job to play after a successful login; a failed or cancelled login drops it.
     */
    var pendingPlaybackId: String? = null
    /**
     * Running play request; while it is active, further card taps are ignored.
     */
    var playbackJob: Job? = null
    /**
     * Blocks a second publish preparation while the draft lookup runs; it is cleared as soon as
     * the lookup ends.
     */
    var publishPending: Boolean = false
    /**
     * Selections computed while the pager was mid-scroll, applied once the scroll goes idle so the
     * page list is not swapped under a drag.
     */
    var pendingSelections: List<DiscoverySelection>? = null
    val resumeGate = DiscoveryResumeGate()
    /**
     * Owner key and generation the feed is bound to, checked by renderFeed; Long.MIN_VALUE is only
     * the start value before rebuildFeed runs.
     */
    var ownerId: String = ""
    var ownerGeneration: Long = Long.MIN_VALUE
    /**
     * On OK the feed is first rebuilt for the new owner, then any pending playback or screen is
     * resumed against it; each pending value is cleared as it is read, so it fires once.
     */
    val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) { pendingPlaybackId = null; return@registerForActivityResult }
            rebuildFeed()
            refreshIfNeeded()
            if (pendingPlaybackId != null) startCardPlayback(requireNotNull(pendingPlaybackId).also { pendingPlaybackId = null })
            if (pendingClassName != null) openActivity(requireNotNull(pendingClassName).also { pendingClassName = null })
        }
    val publishLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // Only a successful result refreshes the feed, which covers any screen opened through
            // launchActivity.
            viewModel.refreshAuthoritative()
        }
    val feedCallbacks = DiscoveryFeedClickHandler(this)
    /**
     * Page selection resyncs chips and the view model; reaching idle flushes selections held back
     * during a scroll.
     */
    val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) = onFeedPageSelected(position)
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) pendingSelections?.let(::renderSelections)
        }
    }

    /**
     * Recreates one chip per option: All, Alternate, then one per tag in tag order. It returns
     * early if the row is not built yet, e.g. when state arrives before onCreateView. The chip
     * equal to the current filter gets the bold, brighter style.
     */
    fun rebuildFilterRow() {
        if (!::filterRow.isInitialized) return
        filterRow.removeAllViews()
        val options = buildList<Pair<DiscoveryFilter, String>> { add(FilterAll to getString(R.string.mix_discovery_filter_all)); add(FilterAlternate to getString(R.string.mix_discovery_filter_alternate)); tags.forEach { add(TagFilter(it.tagId) to it.name) } }
        options.forEachIndexed { i, (item, label) ->
            val selected = filter == item
            filterRow.addView(TextView(requireContext()).apply {
                text = label; textSize = 11f; includeFontPadding = false; gravity = Gravity.CENTER
                setTextColor(Color.parseColor(if (selected) "#F8F9FC" else "#A6B4C8"))
                typeface = if (selected) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.create("sans-serif-medium", Typeface.NORMAL)
                background = GradientDrawable().apply { cornerRadius = dp(17).toFloat(); setColor(Color.parseColor(if (selected) "#24FFFFFF" else "#0BFFFFFF")); setStroke(dp(1), Color.parseColor(if (selected) "#57D8E8FF" else "#1CFFFFFF")) }
                setPadding(dp(15), 0, dp(15), 0); isClickable = true; isFocusable = true
                // Centres the tapped chip at once and moves to the page with the current sort and
                // this filter; selectPage ignores it if no page matches.
                setOnClickListener { scrollFilterIntoView(i); selectPage(sort, item, true) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)).apply { marginEnd = dp(8) })
        }
        // Scrolling is posted because chip positions are only known after layout; indexOfFirst
        // gives -1 when the current filter has no chip, and then nothing scrolls.
        options.indexOfFirst { it.first == filter }.takeIf { it >= 0 }?.let { index -> filterRow.post { scrollFilterIntoView(index) } }
    }

    /**
     * Stores nextSort before drawing so the selected style follows the new value. Each of the two
     * options is a label over a 16x3 dp underline kept INVISIBLE rather than GONE, so labels do
     * not shift when the selection moves.
     */
    fun rebuildSortRow(nextSort: DiscoverySort) { if (!::sortOptionsRow.isInitialized) return; sort = nextSort; sortOptionsRow.removeAllViews()
        listOf(DiscoverySort.HOT to R.string.mix_discovery_sort_hot, DiscoverySort.LATEST to R.string.mix_discovery_sort_new).forEach { (option, label) ->
            val selected = sort == option
            sortOptionsRow.addView(LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isClickable = true; isFocusable = true; contentDescription = getString(label)
                addView(TextView(requireContext()).apply { setText(label); textSize = if (selected) 15f else 14f; includeFontPadding = false; gravity = Gravity.CENTER; setTextColor(if (selected) Color.parseColor("#FFF7EB") else 0xFF78869C.toInt()); typeface = if (selected) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.create("sans-serif-medium", Typeface.NORMAL) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(27)))
                addView(View(requireContext()).apply { background = GradientDrawable().apply { cornerRadius = dp(2).toFloat(); setColor(Color.parseColor("#F1D198")) }; visibility = if (selected) View.VISIBLE else View.INVISIBLE }, LinearLayout.LayoutParams(dp(16), dp(3)))
                // Keeps the current filter and switches only the sort.
                setOnClickListener { selectPage(option, filter, true) }
            }, LinearLayout.LayoutParams(dp(54), dp(38)))
        }
    }

    /**
     * Input for the page list: All, Alternate, then tag filters. distinctBy keeps the first entry
     * per key, so each key maps to at most one page.
     */
    fun buildFilters() = ArrayList<DiscoveryFilter>().apply { add(FilterAll); add(FilterAlternate); tags.forEach { add(TagFilter(it.tagId)) } }.distinctBy(DiscoveryFilter::key)
    /**
     * Converts dp to pixels with rounding; at density 2.75, 15 dp is 41.25, which rounds to 41 px.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootLayout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.TRANSPARENT); clipChildren = false }

        sortRow = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), 0, dp(4), 0) }
        sortOptionsRow = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }; sortRow.addView(sortOptionsRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        sortRow.addView(View(requireContext()), LinearLayout.LayoutParams(0, 1, 1f))
        // The rim animation runs only when the pager is visible and the fragment resumed; onResume
        // and the visibility callback turn it on later.
        addButton = RimAnimatedButton(requireContext()).apply { setRimAnimationEnabled(visible && isResumed); isClickable = true; isFocusable = true; contentDescription = "+ ${getString(R.string.mix_discovery_publish_meta)}"
            addView(TextView(context).apply { text = "+"; setTextColor(0xFFF8F7FB.toInt()); textSize = 16f; includeFontPadding = false; gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(4) })
            addView(TextView(context).apply { setText(R.string.mix_discovery_publish_meta); setTextColor(0xFFF8F7FB.toInt()); textSize = 11f; includeFontPadding = false; gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Dims the button while pressed; the click itself is left to the click listener
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> view.alpha = 0.7f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
                }
                false
            }
            setOnClickListener { onPublishClick() }
        }; addButton?.let { sortRow.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { marginEnd = dp(6) }) }
        // rebuildSortRow has to follow the assignment of sortOptionsRow, because it returns early
        // while that field is uninitialized.
        rootLayout.addView(sortRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply { setMargins(dp(12), 0, dp(12), 0) }); rebuildSortRow(sort)

        // Keeps the horizontal filter scroll from being taken over by the feed pager
        filterScroller = HorizontalScrollView(requireContext()).apply { isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; isFillViewport = false; setOnTouchListener { view, _ -> view.parent?.requestDisallowInterceptTouchEvent(true); false } }
        filterRow = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), 0, dp(4), 0) }; filterScroller.addView(filterRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // rebuildFilterRow likewise needs filterRow and filterScroller assigned first.
        rootLayout.addView(filterScroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45)).apply { setMargins(dp(12), dp(5), dp(12), dp(2)) }); rebuildFilterRow()

        // The fixed id lets the pager save and restore its position; offscreenPageLimit 1 keeps
        // one neighbouring page built on each side.
        feedPager = ViewPager2(requireContext()).apply { id = R.id.mix_discovery_feed_pager; orientation = ViewPager2.ORIENTATION_HORIZONTAL; offscreenPageLimit = 1 }
        // The pager's first child is its internal RecyclerView, which is where overscroll is
        // drawn.
        feedPager.getChildAt(0)?.overScrollMode = View.OVER_SCROLL_NEVER
        // Each visibility report updates visible and turns the rim animation on only when the
        // fragment is also resumed.
        rootLayout.addView(ReferralCandidate(feedPager) { visible = it; addButton?.setRimAnimationEnabled(it && isResumed) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return rootLayout
    }

    /**
     * Cancels adapter work, unregisters the page callback and detaches the adapter, then drops the
     * button, because the fragment can outlive its view.
     */
    override fun onDestroyView() { cachedLoad = null; pendingSelections = null; feedPagerAdapter.cancelAll(); feedPager.unregisterOnPageChangeCallback(pageChangeCallback); feedPager.adapter = null; addButton?.setRimAnimationEnabled(false); addButton = null; super.onDestroyView() }
    override fun onPause() { addButton?.setRimAnimationEnabled(false); super.onPause() }
    /**
     * Clears the resume gate's opening flag and re-enables the animation only if the pager is
     * visible.
     */
    override fun onResume() { super.onResume(); resumeGate.opening.set(false); addButton?.setRimAnimationEnabled(visible) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter gets its first selections before the page callback is registered, so that
        // initial jump does not run onFeedPageSelected.
        feedPagerAdapter = DiscoveryFeedPagerAdapter(feedCallbacks); feedPager.adapter = feedPagerAdapter; renderSelections(PlayCountFormatter.buildSelections(buildFilters())); feedPager.registerOnPageChangeCallback(pageChangeCallback)
        viewLifecycleOwner.lifecycleScope.launch {
            // Every collector runs only while resumed; pausing cancels them and each resume starts
            // them again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch { viewModel.feedFlow.collect { feed -> renderFeed(feed) } }
                // New tags rebuild the chips at once, but the page list waits in pendingSelections
                // while a scroll is in progress.
                launch { viewModel.stateFlow.collect { state -> tags = state.tags; rebuildFilterRow(); val next = PlayCountFormatter.buildSelections(buildFilters()); if (feedPager.scrollState == ViewPager2.SCROLL_STATE_IDLE) renderSelections(next) else pendingSelections = next } }
                // Stored on the adapter for holders bound later and pushed to every live holder
                // now.
                launch { viewModel.interactionFlow.collect { states -> feedPagerAdapter.overlayStates = states; feedPagerAdapter.holders.forEach { it.card.applyInteractions(states) } } }
                launch { PlayRequestTracker.accessStates.collect { states -> feedPagerAdapter.labelStates = states; feedPagerAdapter.holders.forEach { it.card.applyAccessStates(states) } } }
                // Preview changes rebind every page through notifyDataSetChanged.
                launch { MixSquarePreviewRepositoryHolder.repository.previewStates.collect { feedPagerAdapter.notifyDataSetChanged() } }
                // A card's inner adapter is rebound with the playback payload only when its
                // snapshot differs from the new one.
                launch { PlaybackSessionHolder.snapshots.collect { snapshot -> feedPagerAdapter.playbackSnapshot = snapshot; feedPagerAdapter.holders.forEach { val feed = it.card.feedAdapter; if (feed.playbackSession != snapshot) { feed.playbackSession = snapshot; feed.notifyAllItemsChanged("playback") } } } }
                // Membership changes also rebind every page.
                launch { MembershipManager.membershipState.collect { feedPagerAdapter.notifyDataSetChanged() } }
            }
        }
        // Binds the feed to the current owner once the collectors are scheduled.
        rebuildFeed()
    }

    // Only applies a paging state that belongs to the current owner and session generation
    fun renderFeed(feed: DiscoveryPagingState) {
        // For example, a state built for guest:… before login is dropped once ownerId has become
        // user:…, as is one from an older generation.
        if (feed.owner?.let { it.ownerId == ownerId && it.generation == ownerGeneration } == true) feedPagerAdapter.updateState(feed)
    }

    /**
     * The owner key is user:<id> for a logged-in user with a non-blank id, otherwise guest:<guest
     * id>. The cached feed is read before anything is reset and reused only when both owner and
     * generation match.
     */
    fun rebuildFeed() {
        val userId = CurrentUserIdProvider.currentUserId(); val owner = if (UserSession.isLoggedIn() && userId.isNotBlank()) "user:$userId" else "guest:${GuestIdProvider.guestId()}"
        val generation = SessionManager.generation.get()
        val cached = viewModel.feedFlow.value.takeIf { state -> state.owner?.let { it.ownerId == owner && it.generation == generation } == true }
        // Work started for the old owner is cancelled before the owner fields change.
        feedPagerAdapter.cancelAll()
        ownerId = owner; ownerGeneration = generation
        feedPagerAdapter.ownerId = owner
        feedPagerAdapter.pageStateStore.states.clear()
        // Every live card is reset to the new owner, with no cursor and more pages assumed, then
        // refreshed.
        feedPagerAdapter.holders.forEach { holder -> val card = holder.card; card.cancelLoading(); card.ownerId = owner; card.feedAdapter.bindOwner(owner); card.nextCursor = null; card.hasMore = true; card.refresh() }
        if (cached != null) feedPagerAdapter.updateState(cached)
        feedPagerAdapter.resetSelection(DiscoverySelection(sort, filter))
        // The view model is activated last, with the same owner and generation that renderFeed
        // checks against.
        viewModel.activate(owner, generation, sort, filter)
    }

    /**
     * Does nothing while hidden or without a view; otherwise it rebuilds only when the owner key
     * or session generation has moved.
     */
    fun refreshIfNeeded() {
        if (!visible || view == null) return
        val userId = CurrentUserIdProvider.currentUserId()
        if (ownerId != (if (UserSession.isLoggedIn() && userId.isNotBlank()) "user:$userId" else "guest:${GuestIdProvider.guestId()}") || ownerGeneration != SessionManager.generation.get()) rebuildFeed()
    }

    /**
     * Reads sort and filter before swapping the list, then finds their page by filter key. If the
     * pair is gone, e.g. a removed tag, it falls back to page 0, jumping without animation.
     */
    fun renderSelections(next: List<DiscoverySelection>) {
        pendingSelections = null; val nextSort = sort; val nextFilter = filter
        feedPagerAdapter.replaceSelections(next)
        val target = feedPagerAdapter.selections.indexOfFirst { it.sort == nextSort && it.filter.key() == nextFilter.key() }.takeIf { it >= 0 } ?: 0
        if (feedPager.currentItem != target) feedPager.setCurrentItem(target, false)
    }

    /**
     * When the target is already current, setCurrentItem reports no selection, so
     * onFeedPageSelected is called directly to resync and reload.
     */
    fun selectPage(nextSort: DiscoverySort, nextFilter: DiscoveryFilter, smoothScroll: Boolean) {
        val index = feedPagerAdapter.selections.indexOfFirst { it.sort == nextSort && it.filter.key() == nextFilter.key() }
        if (index < 0) return
        if (feedPager.currentItem == index) onFeedPageSelected(index) else feedPager.setCurrentItem(index, smoothScroll)
    }

    /**
     * Centres the chip: a chip with left 300 and width 80 in a 400 px scroller scrolls to 300 + 40
     * − 200 = 140, and negative targets clamp to 0.
     */
    fun scrollFilterIntoView(index: Int) { val child = filterRow.getChildAt(index) ?: return; filterScroller.smoothScrollTo((child.left + child.width / 2 - filterScroller.width / 2).coerceAtLeast(0), 0) }
    /**
     * Ignores out-of-range positions. Copies the page's sort and filter into the fragment and
     * redraws both rows only if either changed. The view model, with its own owner and generation,
     * is reactivated when its selection differs from the page or when its feed is neither loading
     * nor loaded, which retries an idle page.
     */
    fun onFeedPageSelected(position: Int) { val current = feedPagerAdapter.selections.getOrNull(position) ?: return; val sortChanged = sort != current.sort; val filterChanged = filter.key() != current.filter.key(); sort = current.sort; filter = current.filter; if (sortChanged || filterChanged) { rebuildSortRow(current.sort); rebuildFilterRow() }; feedPagerAdapter.resetSelection(current); val vm = viewModel; if (DiscoverySelection(vm.sort, vm.filter) != current || (!vm.feedFlow.value.isLoading && !vm.feedFlow.value.isLoaded)) vm.activate(vm.currentOwnerId, vm.ownerGeneration, current.sort, current.filter) }


    val currentFilter: DiscoveryFilter get() = filter

    /**
     * Entry for callers outside the fragment; it always scrolls smoothly.
     */
    fun selectModeAndFilter(nextSort: DiscoverySort, nextFilter: DiscoveryFilter) = selectPage(nextSort, nextFilter, true)

    /**
     * Logged-out users go to login first with PUBLISH remembered, so publishing continues after a
     * successful login.
     */
    fun onPublishClick() { if (UserSession.isLoggedIn()) openActivity(PUBLISH) else { pendingClassName = PUBLISH; loginLauncher.launch(LoginActivity.newIntent(requireContext())) } }
    /**
     * Every screen opens through publishLauncher; only the publish screen gets the source and
     * draft extras.
     */
    fun launchActivity(className: String, draft: MixSquareLocalDraft? = null) = publishLauncher.launch(Intent().setClassName(requireContext(), className).also { if (className == PUBLISH) it.putExtra("mix_square.publish.source", "DISCOVERY").putExtra("mix_square.publish.draft", draft) })
    /**
     * Publish first checks for a saved draft in a coroutine. Here a logged-out owner key is plain
     * guest, without a guest id.
     */
    fun openActivity(className: String) {
        if (className == PUBLISH) {
            if (publishPending || !isAdded) return
            publishPending = true; val userId = CurrentUserIdProvider.currentUserId(); val owner = if (UserSession.isLoggedIn() && userId.isNotBlank()) "user:$userId" else "guest"; val generation = SessionManager.generation.get()
            viewLifecycleOwner.lifecycleScope.launch { preparePublishEntry(generation, owner) }; return
        }; launchActivity(className)
    }

    /**
     * Reads the owner's first draft. Any failure, including requireContext on a detached fragment,
     * becomes null, and publish then opens without a draft. The pending flag is cleared before the
     * checks, so a later tap can retry.
     */
    suspend fun preparePublishEntry(generation: Long, owner: String) {
        val draft = runCatching {
            val context = requireContext(); val database = DatabaseProvider.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS, context.applicationContext, 10)
            MixSquareDraftRepository(database.mixSquareDraftDao(), DraftCoverStore(context)).listDrafts(owner).firstOrNull()
        }.getOrNull(); publishPending = false; if (!isAdded || !SessionManager.isCurrent(generation)) return
        // Also stops when the owner changed, so a draft read for one owner is not offered to
        // another.
        val userId = CurrentUserIdProvider.currentUserId(); if (owner != if (UserSession.isLoggedIn() && userId.isNotBlank()) "user:$userId" else "guest") return
        if (draft == null) return launchActivity(PUBLISH)
        // A blank title falls back to the default draft title.
        val name = draft.form.title.ifBlank { getString(R.string.mix_draft_default_title) }
        // Continue passes the draft along; Discard deletes it, ignores any delete failure and
        // opens an empty publish; Cancel only closes the dialog.
        AlertDialog.Builder(requireContext()).setTitle(R.string.mix_draft_entry_title).setMessage(getString(R.string.mix_draft_entry_message, name)).setPositiveButton(R.string.mix_draft_continue) { _, _ -> launchActivity(PUBLISH, draft) }.setNegativeButton(R.string.mix_draft_discard) { _, _ -> viewLifecycleOwner.lifecycleScope.launch { runCatching { val context = requireContext(); MixSquareDraftRepository(DatabaseProvider.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS, context.applicationContext, 10).mixSquareDraftDao(), DraftCoverStore(context)).deleteDraft(draft.draftId, owner) }; launchActivity(PUBLISH) } }.setNeutralButton(android.R.string.cancel, null).show()
    }

    /**
     * Taps are ignored while a play request is active. A logged-out tap stores the job id and
     * clears any pending screen, so after login only playback resumes.
     */
    fun startCardPlayback(previewJobId: String) { if (playbackJob?.isActive == true) return; if (!UserSession.isLoggedIn()) { pendingClassName = null; pendingPlaybackId = previewJobId; loginLauncher.launch(LoginActivity.newIntent(requireContext())); return }; playbackJob = viewLifecycleOwner.lifecycleScope.launch { viewModel.playCard(previewJobId) } }
    /**
     * toggleReaction favours the clip when collected is true and likes it otherwise. Logged-out
     * users get the login screen with no action kept for afterwards. A failure shows a short toast
     * only if the fragment is still added.
     */
    companion object { private const val PUBLISH = "com.fenritia.cloudsleep.mixsquare.ui.publish.MixSquarePublishActivity"; @JvmStatic fun toggleReaction(fragment: DiscoveryFragment, clipId: String, collected: Boolean) { if (!UserSession.isLoggedIn()) { fragment.pendingClassName = null; fragment.loginLauncher.launch(LoginActivity.newIntent(fragment.requireContext())); return }; val action: (String) -> Unit = { message -> if (fragment.isAdded) Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show() }; val onResult: (ToggleResult) -> Unit = { if (it == ToggleResult.FAILED && fragment.isAdded) action(fragment.getString(R.string.mix_square_action_failed)) }; if (collected) fragment.viewModel.toggleFavorite(clipId, onResult) else fragment.viewModel.toggleLike(clipId, onResult) } }
}
