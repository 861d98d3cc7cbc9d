/*
 * Builds the mix home screen in code: a night-sky background behind a column holding a row of
 * three tappable tab headers above a ViewPager2 whose swiping is turned off. A tab change starts
 * from a header click or navigate(), goes through setCurrentTab into the pager, and comes back
 * through the page callback to selectTab. selectTab restyles the headers, deactivates the previous
 * child fragment and activates the new one. Child fragments are looked up by tag in
 * childFragmentManager, so activating one only has an effect once the pager has attached it, which
 * is why the first activation is posted. selectedTab is kept across recreation through the saved
 * bundle.
 */
package com.fenritia.cloudsleep.main.mix

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.like.LikeFragment
import com.fenritia.cloudsleep.mixsquare.domain.DiscoveryFilter
import com.fenritia.cloudsleep.mixsquare.domain.FilterAll
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.view.visual.NightSkyBackgroundView
import com.fenritia.cloudsleep.view.visual.NightSkyVariant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MixHomeFragment : Fragment() {
    private lateinit var rootColumn: LinearLayout
    private lateinit var primaryRow: LinearLayout
    private lateinit var pager: ViewPager2
    private var pagerAdapter: MixPagerAdapter? = null
    private val tabs = mutableListOf<TabHolder>()
    /**
     * Position of the chosen page, kept in 0 until MODE_COUNT by every writer here; LikeFragment
     * activation reads it through parentFragment to decide whether it is showing.
     */
    var selectedTab = 0
    /**
     * Page last activated through selectTab; it is null until the first page callback and again
     * after the view is destroyed, so deactivation only targets a page that was really activated.
     */
    private var lastTab: Int? = null
    private var skyBackground: NightSkyBackgroundView? = null
    /**
     * Favorites refresh started when the like page activates; it runs in the view lifecycle scope
     * and is cancelled in onDestroyView.
     */
    private var refreshJob: Job? = null
    /**
     * Set from outside; the next library activation consumes it once, resetting the library to its
     * first tab and clearing the flag.
     */
    var pendingLibraryRefresh = false

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(p: Int) {
            selectTab(p)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored value may be out of range; onViewCreated clamps it before use.
        selectedTab = savedInstanceState?.getInt(STATE_PRIMARY, selectedTab) ?: selectedTab
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        skyBackground = NightSkyBackgroundView(root.context, null).apply {
            setVariant(NightSkyVariant.MOON)
            // The view is normally created before resume, so motion starts off; onResume and
            // onPause toggle it afterwards.
            setMotionEnabled(isResumed)
        }.also { sky ->
            root.addView(sky, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        rootColumn = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        root.addView(rootColumn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        primaryRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        rootColumn.addView(
            primaryRow,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56)).apply {
                topMargin = dpToPx(16)
                bottomMargin = dpToPx(4)
            },
        )
        renderPrimaryTabs()
        pager = ViewPager2(requireContext()).apply {
            id = R.id.mixHomePager
            clipChildren = false
            clipToPadding = false
            // Keeping every page alive lets findTabFragment reach each child after its first
            // creation, including for deactivation.
            offscreenPageLimit = MODE_COUNT
            // Pages change only through header clicks, navigate or setCurrentTab.
            isUserInputEnabled = false
        }
        rootColumn.addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            primaryRow.updateLayoutParams<LinearLayout.LayoutParams> {
                // The system bar inset is added to the 16dp base; for example, a 48px bar at
                // density 2 gives 48 + 32 = 80px. The insets are returned unconsumed.
                topMargin = top + dpToPx(16)
            }
            insets
        }
        ViewCompat.requestApplyInsets(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onDestroyView nulls the adapter, so each new view normally gets a fresh one bound to
        // this fragment.
        val adapter = pagerAdapter ?: MixPagerAdapter(this).also { pagerAdapter = it }
        pager.adapter = adapter
        pager.registerOnPageChangeCallback(pageCallback)
        selectedTab = selectedTab.coerceIn(0, MODE_COUNT - 1)
        // Jumps without animation to the restored page; the callback registered just above may
        // then call selectTab.
        pager.setCurrentItem(selectedTab, false)
        updateTabStyles(selectedTab)
        // Posted so the pager has attached its child fragments before the tag lookup; this path
        // calls activateTab directly and leaves lastTab unchanged.
        pager.post { activateTab(selectedTab) }
    }

    override fun onDestroyView() {
        skyBackground = null
        refreshJob?.cancel()
        refreshJob = null
        // The callback is removed before the adapter is detached. The last page is deactivated
        // while its child can still be found, before super.onDestroyView.
        pager.unregisterOnPageChangeCallback(pageCallback)
        pager.adapter = null
        pagerAdapter = null
        lastTab?.let(::deactivateTab)
        lastTab = null
        tabs.clear()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            lastTab?.let(::deactivateTab)
        } else {
            // Showing reactivates the stored page, while hiding only deactivates lastTab, which
            // may be null before any page callback.
            activateTab(selectedTab)
        }
    }

    override fun onPause() {
        skyBackground?.setMotionEnabled(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        skyBackground?.setMotionEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_PRIMARY, selectedTab)
        super.onSaveInstanceState(outState)
    }

    fun getDiscoveryFragment(): DiscoveryFragment? =
        findTabFragment(0) as? DiscoveryFragment

    fun getSoundLibraryFragment(): SoundLibraryFragment? =
        findTabFragment(1) as? SoundLibraryFragment

    /**
     * Clamps the request, so 5 becomes 2 and -1 becomes 0. Before the view exists, only
     * selectedTab is stored, and onViewCreated applies it.
     */
    fun setCurrentTab(position: Int, smoothScroll: Boolean) {
        selectedTab = position.coerceIn(0, MODE_COUNT - 1)
        if (::pager.isInitialized) {
            pager.setCurrentItem(selectedTab, smoothScroll)
        }
    }

    /**
     * Flattens all content into one ordered list and steps one entry: every sort with each
     * distinct filter in order, then each distinct library category, then Like. For example, with
     * categories [c1, c2] and the library on c2, NEXT goes to LikeItem and PREVIOUS goes to
     * CategoryItem(c1).
     */
    fun navigate(direction: MixLeafDirection) {
        val library = getSoundLibraryFragment()
        val discovery = getDiscoveryFragment()
        val filters = discovery?.buildFilters().orEmpty()
        val categoryIds = library?.tabs?.map(AudioTabBean::categoryId)?.distinct().orEmpty()

        // LikeItem is always added last, so positions is never empty and positions.last() is
        // LikeItem.
        val positions = buildList<MixLeafPosition> {
            // Every sort is paired with each distinct filter; without filters the "all" filter is used.
            val uniqueFilters = filters.distinctBy(DiscoveryFilter::key).ifEmpty { listOf(FilterAll) }
            DiscoverySort.entries.forEach { sort ->
                uniqueFilters.forEach { filter ->
                    add(DiscoveryItem(sort, filter))
                }
            }
            categoryIds.distinct().forEach { categoryId ->
                add(CategoryItem(categoryId))
            }
            add(LikeItem)
        }

        // Works out where the user is from the visible page, using fixed fallbacks when a child is
        // missing or the library has no selected tab.
        val current: MixLeafPosition =
            when (selectedTab) {
                0 -> discovery?.let { DiscoveryItem(it.sort, it.currentFilter) } ?: DiscoveryItem(DiscoverySort.HOT, FilterAll)
                1 -> library?.let { it.tabs.getOrNull(it.selectedTabIndex) }?.let { CategoryItem(it.categoryId) }
                    ?: positions.filterIsInstance<CategoryItem>().firstOrNull()
                    ?: LikeItem
                else -> LikeItem
            }
        val selected: MixLeafPosition =
            when {
                // Membership uses the equals of the position types; a category that is no longer
                // listed falls back to the first category, and anything else falls back to Like.
                current in positions -> current
                current is CategoryItem -> positions.filterIsInstance<CategoryItem>().firstOrNull() ?: LikeItem
                else -> positions.last()
            }

        val currentIndex = positions.indexOf(selected).takeIf { it >= 0 } ?: 0
        val targetIndex =
            when (direction) {
                // Both ends are clamped rather than wrapped, so at the first or last entry the
                // target equals selected and the method returns.
                MixLeafDirection.PREVIOUS -> (currentIndex - 1).coerceAtLeast(0)
                MixLeafDirection.NEXT -> (currentIndex + 1).coerceAtMost(positions.lastIndex)
            }
        val target = positions[targetIndex]
        if (target == selected) {
            return
        }

        when (target) {
            is DiscoveryItem -> {
                setCurrentTab(0, true)
                // Deferred to the pager's message queue so the selection runs after setCurrentItem
                // has been issued.
                pager.post { getDiscoveryFragment()?.selectModeAndFilter(target.sort, target.filter) }
            }

            is CategoryItem -> {
                setCurrentTab(1, true)
                pager.post { getSoundLibraryFragment()?.selectCategory(target.categoryId) }
            }

            LikeItem -> setCurrentTab(2, true)
        }
    }

    /**
     * Rebuilds the three headers in pager order; each click handler captures its index, so the
     * tabs list index must match the page position.
     */
    private fun renderPrimaryTabs() {
        primaryRow.removeAllViews()
        tabs.clear()
        intArrayOf(R.string.mix_home_tab_discovery, R.string.mix_home_tab_library, R.string.mix_home_tab_like)
            .forEachIndexed { index, resId ->
                val tab = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    isClickable = true
                    isFocusable = true
                    contentDescription = getString(resId)
                }
                val label = TextView(requireContext()).apply {
                    setText(resId)
                    textSize = 16f
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    maxLines = 1
                }
                val indicator = View(requireContext()).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dpToPx(2).toFloat()
                        setColor(0xFFF2D39A.toInt())
                    }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                tab.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(32)))
                tab.addView(indicator, LinearLayout.LayoutParams(dpToPx(18), dpToPx(3)))
                tab.setOnClickListener { setCurrentTab(index, true) }
                tabs += TabHolder(tab, label, indicator)
                primaryRow.addView(
                    tab,
                    LinearLayout.LayoutParams(dpToPx(82), dpToPx(48)).apply {
                        // Only headers after the first get an 8dp gap, which keeps the centered
                        // row symmetric.
                        if (index > 0) leftMargin = dpToPx(8)
                    },
                )
            }
    }

    /**
     * Out-of-range positions are ignored. A repeat of the current page only restyles the headers,
     * and only a real change triggers the deactivate-then-activate pair.
     */
    private fun selectTab(position: Int) {
        if (position !in 0 until MODE_COUNT) {
            return
        }
        val previous = lastTab
        selectedTab = position
        updateTabStyles(position)
        if (previous == position) {
            return
        }
        previous?.let(::deactivateTab)
        lastTab = position
        activateTab(position)
    }

    private fun updateTabStyles(selected: Int) {
        tabs.forEachIndexed { index, tab ->
            tab.label.setTextColor(if (index == selected) 0xFFFFF8EE.toInt() else 0xFF8894A9.toInt())
            tab.label.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            tab.indicator.visibility = if (index == selected) View.VISIBLE else View.INVISIBLE
            tab.container.isSelected = index == selected
        }
    }

    // ViewPager2's FragmentStateAdapter tags its fragments with "f" plus the item id.
    private fun findTabFragment(position: Int): Fragment? {
        // Gives null for a position beyond MODE_IDS, or when the fragment is detached and
        // childFragmentManager cannot be used; otherwise it looks up the tag "f" followed by the
        // id.
        val id = (MODE_IDS.getOrNull(position) ?: return null)
        if (!isAdded) return null
        return childFragmentManager.findFragmentByTag("f$id")
    }

    private fun deactivateTab(position: Int) {
        when (val fragment = findTabFragment(position)) {
            is DiscoveryFragment -> {
                fragment.visible = false
                fragment.feedPagerAdapter?.cancelAll()
                fragment.addButton?.setRimAnimationEnabled(false)
            }

            is SoundLibraryFragment -> {
                // The visible check makes the release happen once even if deactivation is
                // repeated.
                if (fragment.visible) {
                    fragment.visible = false
                    fragment.releaseAllFragments()
                }
            }

            is LikeFragment -> {
                fragment.active = false
                fragment.refreshLayout.isEnabled = false
                // The like reload is only attempted while that fragment still has a view.
                if (fragment.view != null) fragment.reloadIfNeeded()
            }
        }
    }

    private fun activateTab(position: Int) {
        when (val fragment = findTabFragment(position)) {
            is DiscoveryFragment -> {
                fragment.visible = true
                fragment.addButton?.setRimAnimationEnabled(fragment.isResumed)
                if (fragment.view != null) fragment.refreshIfNeeded()
            }

            is SoundLibraryFragment -> {
                fragment.resumeVisibleTab()
                if (pendingLibraryRefresh) {
                    pendingLibraryRefresh = false
                    fragment.resetToFirstTab()
                }
            }

            is LikeFragment -> {
                val mixHome = fragment.parentFragment as? MixHomeFragment
                // With a MixHomeFragment parent, the like page counts as active only when that
                // parent is shown and on page 2; without one it is always active.
                fragment.active = mixHome == null || (!mixHome.isHidden && mixHome.selectedTab == 2)
                if (fragment.view != null) {
                    // Pull-to-refresh is allowed only when the fragment is both ready and active.
                    fragment.refreshLayout.isEnabled = fragment.ready && fragment.active
                    if (fragment.active) {
                        fragment.prepareForShow()
                        fragment.adapter?.notifyDataSetChanged()
                        fragment.restoreSelection(fragment.selectedId)
                    }
                }
                // Needs a view because viewLifecycleOwner is only available then; the isActive
                // check keeps at most one refresh running.
                if (view != null && refreshJob?.isActive != true) {
                    refreshJob = viewLifecycleOwner.lifecycleScope.launch {
                        (activity as? MainActivity)?.refreshFavoritesIfStale()
                    }
                }
            }
        }
    }

    /**
     * Truncates toward zero; for example, 56dp at density 2.75 gives 154px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Must match the size of MODE_IDS and the three header strings, since both index by the
        // same page position.
        const val MODE_COUNT = 3
        private val MODE_IDS = longArrayOf(42001L, 42002L, 42003L)
        private const val STATE_PRIMARY = "mix_primary"
    }
}
