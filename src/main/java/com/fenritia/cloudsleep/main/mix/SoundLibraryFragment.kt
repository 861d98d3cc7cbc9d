/*
 * Shows a horizontal strip of category chips above a ViewPager2 of category pages, builds both
 * views in code, and keeps the chip highlight, the pager position and the page fragments' active
 * flags in step. Tab data flows from updateTabs or the default list into tabs. rebuildTabIds then
 * copies the category ids into tabCategoryIds, whose index is the pager position, and calls
 * setupPager and rebuildTabRow. Page changes arrive through pageCallback and onTabSelected, and
 * pages left behind are only deactivated once the pager is idle. Catalog reloads and membership
 * refreshes run as coroutines on the view lifecycle and are deferred or skipped while the fragment
 * is hidden or not visible.
 */
package com.fenritia.cloudsleep.main.mix

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.audio.AudioIconResolver
import com.fenritia.cloudsleep.audio.AudioRepository
import com.fenritia.cloudsleep.main.like.IconRequestListener
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundLibraryView
import com.fenritia.cloudsleep.main.sounds.SoundPickerCallbacks
import com.fenritia.cloudsleep.main.sounds.SoundPickerPresenter
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.models.AudioKey
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.models.UserAudioTabPolicy
import com.fenritia.cloudsleep.useraudio.ui.UserAudioLibraryFragment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.tellalor.mvp.IView as BaseView

class SoundLibraryFragment : Fragment(), BaseView, SoundLibraryView, SoundPickerCallbacks {
    lateinit var rootColumn: LinearLayout
    lateinit var pager: ViewPager2
    lateinit var tabScroller: HorizontalScrollView
    lateinit var tabRow: LinearLayout
    val sharedViewModel: SharedViewModel by activityViewModels()
    lateinit var presenter: SoundPickerPresenter

    var pagerAdapter: MixPagerAdapter? = null
    /**
     * Category ids of the tabs in display order; index i here is pager position i and chip i in
     * tabViews, so rebuildTabIds must rewrite it whenever the tab list changes.
     */
    val tabCategoryIds = mutableListOf<Long>()
    /**
     * Position of the selected tab; it is clamped into the id range before use and restored from
     * saved state under the key "selected".
     */
    var selectedIndex: Int = 0
    /**
     * One chip per tab, in the same order; each chip's label TextView is its last child, which
     * highlightTab relies on.
     */
    val tabViews = mutableListOf<LinearLayout>()

    /**
     * A selection requested before onCreate runs; onCreate consumes it when there is no saved
     * state.
     */
    var pendingSelection: Int? = null
    var tabs: List<AudioTabBean> = emptyList()
    /**
     * A tab list held back until the pager is idle; pageCallback applies it through updateTabs.
     */
    var pendingTabs: List<AudioTabBean>? = null
    /**
     * Category id of the page last handled by onTabSelected, or null before any selection and
     * after the view is destroyed.
     */
    var currentId: Long? = null
    /**
     * Pages left by a selection change and not yet deactivated; the linked set keeps insertion
     * order and ignores duplicates.
     */
    val staleFragmentIds = LinkedHashSet<Long>()
    /**
     * Stops onTabSelected from posting a second ScrollRunnable while this flag is set.
     */
    var pendingScroll = false
    /**
     * Track id waiting to be shown and played; scrollToAudio clears it only after the play call is
     * made.
     */
    var pendingAudioId: String? = null
    var resolveJob: Job? = null
    var membershipJob: Job? = null
    var reloadJob: Job? = null
    /**
     * Set when a catalog reload is asked for while the fragment is not shown, so resumeVisibleTab
     * or onViewCreated can run it later.
     */
    var reloadPending = false
    var initialized = false

    /**
     * elapsedRealtime of the last membership refresh, shared by requestCatalogReload and
     * requestMembershipRefresh for the one-minute limit.
     */
    var lastRefreshTime = 0L
    /**
     * Kept apart from isHidden: onViewCreated also clears it when a MixHomeFragment parent is
     * hidden or its selectedTab is not 1.
     */
    var visible = true

    var allAudioLibraryEnabled = MembershipManager.isFeatureEnabled("allAudioLibrary", MembershipManager.entitlementStore.current())

    /**
     * Returns false while this fragment is hidden or not visible; otherwise true only when the
     * selected position holds that category id, with the Int widened to Long to match.
     */
    override fun isTabActive(tabCategoryId: Int): Boolean {
        if (isHidden || !visible) return false
        return tabCategoryIds.getOrNull(selectedIndex) == tabCategoryId.toLong()
    }

    /**
     * Null until onCreate has created the presenter.
     */
    override fun presenterOrNull(): SoundPickerPresenter? =
        if (::presenter.isInitialized) presenter else null

    fun updateTabs(items: List<AudioTabBean>) {
        // Any list still queued is superseded by this one.
        pendingTabs = null
        // When tabs exist and the new list has the same category ids in the same order, only the
        // chips are redrawn and the pager and its pages are left alone; renaming a tab takes this
        // path.
        if (tabCategoryIds.isNotEmpty()) {
            val sameIds = tabs.map { it.categoryId } == items.map { it.categoryId }
            if (sameIds) {
                tabs = items
                rebuildTabRow()
                return
            }
        }
        // Adding, removing or reordering a tab rebuilds the ids and the pager, then retries any
        // pending audio scroll against the new tabs.
        tabs = items
        rebuildTabIds()
        resolvePendingAudioScroll()
    }

    fun setupPager() {
        // The adapter is created once per view and reused; onDestroyView drops it so the next view
        // gets a fresh one.
        val adapter = pagerAdapter ?: MixPagerAdapter(this, 1).also {
            pagerAdapter = it
        }
        // The same adapter is not reassigned; notifying it makes the pager re-read the changed tab
        // list.
        if (pager.adapter !== adapter) {
            pager.adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }
        pager.offscreenPageLimit = 1
        // Clamps into the current range: index 5 with 3 tabs becomes 2, and any index with no tabs
        // becomes 0.
        selectedIndex = selectedIndex.coerceIn(0, (tabCategoryIds.size - 1).coerceAtLeast(0))
        pager.setCurrentItem(selectedIndex, false)
        pager.post(ScrollRunnable(this, 1))
    }

    fun rebuildTabRow() {
        // Returns when the views have not been built yet.
        if (!::tabRow.isInitialized) return
        val row = tabRow
        row.removeAllViews(); tabViews.clear()
        // Category 100 gets a string resource label and a bundled drawable; other tabs use their
        // name and the icon URL, or the resource id when the URL is blank.
        val items = tabs.map { tab ->
            TabItem(label = (if (tab.categoryId == 100) getString(R.string.sound_recommendation) else tab.tabName)!!, icon = if (tab.categoryId == 100) "@drawable/ic_mix_tab_all" else tab.iconUrl.ifBlank { tab.resourceId }, all = tab.isAll)
        }
        items.forEachIndexed { i, t ->
            val layout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                minimumWidth = dp(if (t.all) 104 else 94)
                setPadding(dp(12), 0, dp(12), 0)
                if (t.icon.isNotBlank()) {
                    val iv = ImageView(requireContext()).apply {
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        val resId = AudioIconResolver.resolveDrawable(requireContext(), t.icon)
                        // A nonzero id means the icon names a local drawable, which is shown at
                        // full opacity.
                        if (resId != 0) {
                            alpha = 1f
                            setPadding(0, 0, 0, 0)
                            setImageResource(resId)
                        } else if (AudioIconResolver.isImageUrl(t.icon)) {
                            alpha = 0.28f
                            setPadding(dp(1), dp(1), dp(1), dp(1))
                            setImageResource(R.drawable.ic_music)
                            Glide.with(this).load(t.icon).placeholder(R.drawable.ic_music).error(R.drawable.ic_music).listener(IconRequestListener(1, this@SoundLibraryFragment, this)).into(this)
                        } else visibility = View.GONE
                    }
                    addView(iv, ViewGroup.LayoutParams(dp(16), dp(16)))
                }
                // The label is added last so highlightTab finds it at the last child index.
                addView(TextView(requireContext()).apply { text = t.label; textSize = 14f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; includeFontPadding = false; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-2, -1).apply { leftMargin = dp(5) })
                // A chip click jumps without animation and highlights at once, without waiting for
                // the page callback.
                setOnClickListener { selectedIndex = i; pager.setCurrentItem(i, false); highlightTab(i) }
            }
            tabViews += layout; row.addView(layout, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = dp(10) })
        }
        // Re-applies the selection to the new chips, clamped in case the list shrank.
        highlightTab(selectedIndex.coerceIn(0, (tabViews.size - 1).coerceAtLeast(0)))
    }

    fun releaseInactiveTabs() {
        // Runs only while the pager is idle, so pages still on screen mid-swipe keep their state;
        // the stale set is kept for the next idle call.
        if (!::pager.isInitialized || pager.scrollState != ViewPager2.SCROLL_STATE_IDLE) return
        val active = currentId
        // The current page is excluded even if its id is in the set; when currentId is null, every
        // stale page is released.
        val inactive = staleFragmentIds.filter { active == null || it != active }
        inactive.forEach { categoryId ->
            when (val fragment = findTabFragment(categoryId)) {
                is SoundTabFragment -> fragment.isActiveTab = false
                is UserAudioLibraryFragment -> {
                    fragment.visibleToUser = false
                    fragment.selectionAdapter?.setAnimationsEnabled(false)
                    fragment.backCallback?.isEnabled = false
                }
            }
        }
        // Cleared even for ids whose page fragment no longer exists.
        staleFragmentIds.clear()
    }

    fun buildDefaultTabs(): List<AudioTabBean> {
        // Fallback tab list with category ids 100 to 107; only the first is marked isAll, and
        // category 100 is the one rebuildTabRow gives a special label and icon.
        return listOf(
            AudioTabBean(getString(R.string.sound_recommendation), 100, "ic_mix_tab_all", isAll = true),
            AudioTabBean(getString(R.string.sound_rain), 101, "ic_rain"),
            AudioTabBean(getString(R.string.sound_nature), 102, "ic_nuture"),
            AudioTabBean(getString(R.string.sound_city), 103, "ic_city"),
            AudioTabBean(getString(R.string.sound_home), 104, "ic_home"),
            AudioTabBean(getString(R.string.sound_animal), 105, "ic_animal"),
            AudioTabBean(getString(R.string.sound_instrument), 106, "ic_instrument"),
            AudioTabBean(getString(R.string.sound_noise), 107, "ic_hamburger"),
        )
    }

    fun onTabSelected(pos: Int) {
        // Positions with no tab are ignored.
        val categoryId = tabCategoryIds.getOrNull(pos) ?: return
        val previous = currentId
        selectedIndex = pos; highlightTab(pos)
        // Only a real change of category marks the previous page stale and activates the new one;
        // reselecting the same page just re-highlights it.
        if (previous == null || previous != categoryId) {
            if (previous != null) staleFragmentIds += previous
            // Removing the new id stops a quick swipe back from releasing the page now in view.
            staleFragmentIds -= categoryId
            currentId = categoryId
            when (val fragment = findTabFragment(categoryId)) {
                is SoundTabFragment -> fragment.onSelected()
                is UserAudioLibraryFragment -> fragment.onRefreshRequested()
            }
        }
        // No runnable is posted during a drag or settle, and no second one while pendingScroll
        // stays set.
        if (pager.scrollState == ViewPager2.SCROLL_STATE_IDLE && !pendingScroll) {
            pendingScroll = true
            pager.post(ScrollRunnable(this, 0))
        }
    }

    /**
     * Page fragments are found by the tag "f" followed by the category id; returns null once this
     * fragment is not added, when childFragmentManager cannot be used.
     */
    fun findTabFragment(categoryId: Long): androidx.fragment.app.Fragment? =
        if (isAdded) childFragmentManager.findFragmentByTag("f$categoryId") else null

    val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(pos: Int) { onTabSelected(pos) }
        override fun onPageScrollStateChanged(state: Int) {
            // Idle is where deferred work runs: stale pages are released and a held-back tab list
            // is applied.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                releaseInactiveTabs()
                pendingTabs?.let(::updateTabs)
            }
        }
    }

    /**
     * Converts dp to pixels with truncation: 12 dp at density 2.75 gives 33 px.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Deactivates every tab page, including the current one; called when the view goes away or the
     * fragment is hidden.
     */
    fun releaseAllFragments() {
        tabCategoryIds.forEach { categoryId ->
            when (val fragment = findTabFragment(categoryId)) {
                is SoundTabFragment -> fragment.isActiveTab = false
                is UserAudioLibraryFragment -> {
                    fragment.visibleToUser = false
                    fragment.selectionAdapter?.setAnimationsEnabled(false)
                    fragment.backCallback?.isEnabled = false
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over pendingSelection, which wins over 0.
        selectedIndex = savedInstanceState?.getInt("selected", 0) ?: (pendingSelection ?: 0)
        pendingSelection = null
        // The presenter lives with the fragment rather than its view and is detached in onDestroy.
        presenter = SoundPickerPresenter(sharedViewModel).also { it.attachView(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext()).apply {
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(Color.TRANSPARENT)
        }

        rootColumn = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false; clipToPadding = false
            setPadding(0, 0, 0, 0)
        }
        root.addView(rootColumn, FrameLayout.LayoutParams(-1, -1))

        tabScroller = HorizontalScrollView(requireContext()).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            setPadding(dp(15), 0, dp(15), 0)
            // Returning true for moves keeps drags from reaching the scroll view, so the strip
            // scrolls only through highlightTab's smoothScrollTo.
            setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }

            tabRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            addView(tabRow, ViewGroup.LayoutParams(-2, -1))
        }
        rootColumn.addView(tabScroller, LinearLayout.LayoutParams(-1, dp(36)).apply {
            topMargin = dp(8); bottomMargin = dp(6)
        })

        pager = ViewPager2(requireContext()).apply {
            // A fixed id lets the pager's state be saved and restored with the view hierarchy.
            id = R.id.tab_pager
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(Color.TRANSPARENT)

            (getChildAt(0) as? ViewGroup)?.apply {
                clipChildren = false
                clipToPadding = false
            }
        }
        // Weight 1 with zero height gives the pager all the space below the 36 dp strip.
        rootColumn.addView(PagerContainer(pager, PageChangeHandler(this, 0)), LinearLayout.LayoutParams(-1, 0, 1f))

        return root
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The view-scope jobs are cancelled and nulled so that later isActive checks see no old
        // job.
        membershipJob?.cancel(); membershipJob = null
        reloadJob?.cancel(); reloadJob = null
        resolveJob?.cancel(); resolveJob = null
        pendingTabs = null; pendingScroll = false
        // Pages are deactivated before the adapter is detached; tabCategoryIds is kept, so a
        // recreated view reuses the existing tabs in onViewCreated.
        staleFragmentIds.clear(); releaseAllFragments()
        currentId = null
        pager.unregisterOnPageChangeCallback(pageCallback)
        // Dropping the adapter makes setupPager build a new one for the next view.
        pager.adapter = null; pagerAdapter = null; tabViews.clear()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Already treated as not visible, so there is nothing to release.
            if (!visible) return
            visible = false
            releaseAllFragments()
        } else resumeVisibleTab()
    }

    fun resumeVisibleTab() {
        // visible is set before the view check, so it holds even when there is no view.
        visible = true
        if (view == null) return
        val categoryId = tabCategoryIds.getOrNull(selectedIndex) ?: return

        when (val fragment = findTabFragment(categoryId)) {
            is SoundTabFragment -> {
                // isActiveTab comes from this fragment's isTabActive when it is the parent, which
                // now passes the visibility test; a page whose parent is not a
                // SoundPickerCallbacks counts as active.
                fragment.isActiveTab = (fragment.parentFragment as? SoundPickerCallbacks)?.isTabActive(fragment.tabCategoryId()) ?: true
                if (fragment.view != null && fragment.isActiveTab) {
                    fragment.refreshVisibleState(); fragment.reloadItems(null)
                }
            }

            is UserAudioLibraryFragment -> {
                // The user audio page decides its own visibility, and its animations follow that
                // result.
                val active = fragment.resolveVisibleToUser()
                fragment.visibleToUser = active
                fragment.selectionAdapter?.setAnimationsEnabled(active)
                if (fragment.view != null) fragment.refresh(true)
            }
        }
        // A reload deferred while hidden runs now and also refreshes membership; otherwise only
        // the throttled membership refresh is tried.
        if (reloadPending) requestCatalogReload(true, false)
        else requestMembershipRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate.
        outState.putInt("selected", selectedIndex)
        super.onSaveInstanceState(outState)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pager.registerOnPageChangeCallback(pageCallback)

        // With a MixHomeFragment parent, the page counts as visible only when that parent is shown
        // and its selectedTab is 1; with any other parent, or none, only a hidden parent makes it
        // invisible.
        visible = (parentFragment as? MixHomeFragment)?.let {
            !it.isHidden && it.selectedTab == 1
        } ?: (parentFragment?.isHidden != true)

        // A first view starts from the default tabs plus the user audio tab placed by
        // UserAudioTabPolicy; a recreated view keeps the tabs it already has.
        if (tabCategoryIds.isEmpty()) {
            tabs = UserAudioTabPolicy.insertAfterAll(buildDefaultTabs(), getString(R.string.user_audio_tab_name))
            rebuildTabIds()
        } else {
            setupPager(); rebuildTabRow()
        }

        presenter.loadCatalog(false).observe(viewLifecycleOwner, CatalogObserver(PageChangeHandler(this, 1)))

        viewLifecycleOwner.lifecycleScope.launch {
            // Entitlements are collected only while the view is resumed; collection is cancelled
            // below RESUMED and restarted on the next resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                MembershipManager.entitlements.collect(EntitlementCollector(this@SoundLibraryFragment, 3))
            }
        }

        if (reloadPending) requestCatalogReload(true, false)
        else requestMembershipRefresh()
    }

    fun requestCatalogReload(refreshMembership: Boolean, forceReplace: Boolean) {
        // While not shown, the request is remembered in reloadPending instead of run.
        if (view == null || isHidden || !visible) { reloadPending = true; return }
        // A running reload is kept unless forceReplace is set, which cancels it so a new one
        // starts.
        if (reloadJob?.isActive == true) {
            if (!forceReplace) return
            reloadJob?.cancel()
        }
        reloadPending = false
        reloadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (refreshMembership) {
                    // Recording the time here counts this refresh toward
                    // requestMembershipRefresh's one-minute limit.
                    lastRefreshTime = SystemClock.elapsedRealtime()
                    MembershipManager.refresh()
                }
                presenter.requireModel().reloadCatalog()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled; other failures are only
                // logged and the job completes.
                throw e
            } catch (e: Exception) {
                Log.w("MixAudioCatalog", "membership/catalog synchronization failed", e)
            }
        }
    }

    fun resolvePendingAudioScroll() {
        // Needs a view, tab ids and tabs; otherwise the pending id is kept for a later call.
        if (view == null || tabCategoryIds.isEmpty() || tabs.isEmpty()) return
        val targetTrackId = pendingAudioId ?: return
        // First searches pages that already exist for a loaded item with this track id, comparing
        // audioId as text.
        tabCategoryIds.forEachIndexed { index, categoryId ->
            val fragment = findTabFragment(categoryId) as? SoundTabFragment ?: return@forEachIndexed
            val loadedItems = fragment.items ?: fragment.adapter?.data
            if (loadedItems?.any { it.audioId.toString() == targetTrackId } == true) {
                scrollToAudio(index, targetTrackId)
                return
            }
        }
        // Otherwise only a parsable key with OFFICIAL origin is looked up in the repository; other
        // origins or unparsable ids leave the request pending.
        val catalogAudioId = runCatching { AudioKey.fromTrackId(targetTrackId) }.getOrNull()
            ?.takeIf { it.origin == AudioOrigin.OFFICIAL }?.audioId ?: return
        // A newer lookup replaces an older one.
        resolveJob?.cancel()
        resolveJob = viewLifecycleOwner.lifecycleScope.launch {
            // An empty result makes first() throw, which runCatching turns into null, so the
            // search falls back to the isAll tab.
            val item = runCatching { AudioRepository.loadByIds(listOf(catalogAudioId)).first() }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            // Skips if another track was requested while loading.
            if (pendingAudioId != targetTrackId) return@launch
            // Prefers the tab whose categoryId equals the item's category, so an item in category
            // 102 goes to the tab with id 102; with no such tab or no item, the isAll tab is used,
            // and with neither nothing happens.
            val targetIndex = tabs.indexOfFirst { item != null && it.categoryId == item.category }
                .takeIf { it >= 0 } ?: tabs.indexOfFirst { it.isAll }.takeIf { it >= 0 } ?: return@launch
            if (tabCategoryIds.getOrNull(targetIndex) == null) return@launch
            scrollToAudio(targetIndex, targetTrackId)
        }
    }

    fun scrollToAudio(targetIndex: Int, targetTrackId: String) {
        val targetCategoryId = tabCategoryIds.getOrNull(targetIndex) ?: return
        pager.setCurrentItem(targetIndex, false)
        // Waits for the next draw so the target page can exist; it plays only if the request is
        // unchanged and onTabSelected has made this category current, otherwise pendingAudioId
        // stays set.
        OneShotPreDrawListener.add(pager) {
            if (pendingAudioId != targetTrackId || currentId != targetCategoryId) return@add
            val fragment = findTabFragment(targetCategoryId) as? SoundTabFragment ?: return@add
            fragment.selectAudioAndPlay(targetTrackId)
            pendingAudioId = null
        }
    }

    fun rebuildTabIds() {
        // Keeps the same category selected across list changes: with ids [100, 101, 102] and 102
        // selected, a new list [100, 108, 101, 102] selects index 3; if 102 is gone, the old index
        // is clamped to the new range.
        val previousId = tabCategoryIds.getOrNull(selectedIndex)
        val newIds = tabs.map { it.categoryId.toLong() }
        tabCategoryIds.clear()
        tabCategoryIds += newIds
        selectedIndex = previousId?.let { id ->
            tabCategoryIds.indexOf(id).takeIf { it >= 0 }
        } ?: selectedIndex.coerceIn(0, (tabCategoryIds.size - 1).coerceAtLeast(0))
        setupPager()
        rebuildTabRow()
    }

    val selectedTabIndex: Int get() = selectedIndex

    /** Shows the page of [categoryId], when it is listed. */
    fun selectCategory(categoryId: Int) {
        val index = tabCategoryIds.indexOf(categoryId.toLong()).takeIf { it >= 0 } ?: return
        // selectedIndex and the chips follow through the page callback, not here.
        pager.setCurrentItem(index, false)
    }

    fun resetToFirstTab() {
        // pendingSelection covers the case where onCreate has not run yet; the pager is moved only
        // once a view and tabs exist.
        pendingSelection = 0
        selectedIndex = 0
        if (::pager.isInitialized && tabCategoryIds.size > 0) {
            pager.setCurrentItem(0, false)
        }
    }

    fun highlightTab(pos: Int) {
        // Out-of-range positions are ignored, which includes every position while no chips exist.
        if (pos < 0 || pos >= tabViews.size) return
        selectedIndex = pos
        tabViews.forEachIndexed { i, v ->
            val s = i == pos
            v.setBackgroundResource(if (s) R.drawable.bg_mix_tab_selected else R.drawable.bg_mix_tab_unselected)
            (v.getChildAt(v.childCount - 1) as? TextView)?.apply { setTextColor(requireContext().getColor(if (s) R.color.text_on_dark else R.color.text_tertiary)); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
            v.isSelected = s
        }
        // Posted so the chip bounds come from a finished layout, then the chip is brought into
        // view with a 12 dp margin. With a 36 px margin, a chip from 400 to 640 in a 500 px strip
        // at scrollX 0 gives right 676 > 500, so the strip scrolls to 176.
        tabScroller.post {
            val chip = tabViews.getOrNull(pos) ?: return@post
            val left = chip.left - dp(12)
            val right = chip.right + dp(12)
            val visibleLeft = tabScroller.scrollX
            val visibleRight = visibleLeft + tabScroller.width
            when {
                left < visibleLeft -> tabScroller.smoothScrollTo(left, 0)
                right > visibleRight -> tabScroller.smoothScrollTo(right - tabScroller.width, 0)
            }
        }
    }

    companion object {
        /**
         * Skipped while not shown, while a refresh job is active, or within 60 s of the last
         * refresh by either path; elapsedRealtime is monotonic, so wall-clock changes do not
         * affect the limit.
         */
        fun SoundLibraryFragment.requestMembershipRefresh() {
            if (view == null || isHidden || !visible) return
            val active = membershipJob
            if (active?.isActive == true) return
            // At most one membership refresh per minute
            val now = SystemClock.elapsedRealtime()
            if (now - lastRefreshTime < 60000L) return
            lastRefreshTime = now
            membershipJob = viewLifecycleOwner.lifecycleScope.launch {
                // As in requestCatalogReload, cancellation is rethrown and other failures are only
                // logged.
                try { MembershipManager.refresh() } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) { Log.w("MixAudioCatalog", "membership synchronization failed", error) }
            }
        }
    }
}
