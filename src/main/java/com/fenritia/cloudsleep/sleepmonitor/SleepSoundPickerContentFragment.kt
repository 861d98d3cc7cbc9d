/*
 * Builds a sound picker screen entirely in code: a horizontally scrolling strip of tab chips above
 * a ViewPager2, with a fixed favorites tab first and category tabs after it. Tabs are first built
 * from a built-in category list, then replaced by each list the presenter's loadTabs LiveData
 * emits; lists arriving mid-swipe wait in pendingTabs until the pager settles. tabIds, tabTitles,
 * tabIcons, tabViews and tabLayouts are parallel lists indexed by page position, so populateTabs
 * always rebuilds all of them together. Page changes flow from the pager callback into selectTab,
 * which hides the previous child page and notifies the new one, finding each by the tag "f" plus
 * its category id.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.audio.AudioIconResolver
import com.fenritia.cloudsleep.main.mix.MixPagerAdapter
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundLibraryView
import com.fenritia.cloudsleep.main.sounds.SoundPickerCallbacks
import com.fenritia.cloudsleep.main.sounds.SoundPickerPresenter
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.membership.MembershipGate
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.models.UserAudioTabPolicy
import com.fenritia.cloudsleep.useraudio.ui.UserAudioLibraryFragment
import kotlinx.coroutines.launch
import mvp.PickerTabHost

/**
 * Serves as the presenter's view and callback target as well as the tab host that child pages
 * query.
 */
class SleepSoundPickerContentFragment : Fragment(), PickerTabHost, SoundLibraryView, SoundPickerCallbacks {

    override fun isSoundPickerVisible(): Boolean = false

    /**
     * Returns false while this fragment is hidden; otherwise compares the id at selectedPage with
     * the Int widened to Long, so the favorites id Long.MIN_VALUE never matches.
     */
    override fun isTabSelected(categoryId: Int): Boolean {
        return if (isHidden) {
            false
        } else {
            tabIds.getOrNull(selectedPage) == categoryId.toLong()
        }
    }
    private val sharedViewModel: SharedViewModel by activityViewModels()
    private lateinit var presenter: SoundPickerPresenter
    private lateinit var tabScroller: HorizontalScrollView
    private lateinit var tabRow: LinearLayout
    private lateinit var pager: ViewPager2
    private var pagerAdapter: MixPagerAdapter? = null
    /**
     * After any populateTabs call, index 0 holds Long.MIN_VALUE for favorites and later entries
     * are category ids in display order.
     */
    val tabIds = mutableListOf<Long>()
    private val tabTitles = mutableListOf<String>()
    private val tabIcons = mutableListOf<String>()
    private val tabViews = mutableListOf<TextView>()
    private val tabLayouts = mutableListOf<LinearLayout>()
    /**
     * Page position within tabIds; saved in onSaveInstanceState and restored in onCreate.
     */
    private var selectedPage = 0
    /**
     * Id of the page last notified by selectTab; null before the first selection and after the
     * view is destroyed.
     */
    private var selectedId: Long? = null
    /**
     * Only the latest held-back list is kept; a newer one replaces an older one.
     */
    private var pendingTabs: List<AudioTabBean>? = null

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            selectTab(position)
        }

        /** 滑动结束再刷顶部 Tab */
        override fun onPageScrollStateChanged(state: Int) {
            // Held-back tabs are applied only on the transition to idle, after the pager's own
            // scroll state is checked again.
            if (state != ViewPager2.SCROLL_STATE_IDLE) return
            val pending = pendingTabs ?: return
            if (pager.scrollState != ViewPager2.SCROLL_STATE_IDLE) {
                pendingTabs = pending
                return
            }
            pendingTabs = null
            populateTabs(pending)
        }
    }

    /**
     * Returns null when called before onCreate has created the presenter.
     */
    override fun getPresenter(): SoundPickerPresenter? = if (::presenter.isInitialized) presenter else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedPage = savedInstanceState?.getInt(STATE_SELECTED_PAGE, 0) ?: 0
        // The presenter shares the activity-scoped view model and stays attached until onDestroy.
        presenter = SoundPickerPresenter(sharedViewModel).also { it.attachView(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(250, 7, 20, 46))
            tabScroller = HorizontalScrollView(requireContext()).apply {
                isHorizontalScrollBarEnabled = false
                clipToPadding = false
                setPadding(dpToPx(18), 0, dpToPx(8), 0)
                setBackgroundColor(Color.argb(250, 8, 20, 46))
                tabRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                // The row wraps its content width so the HorizontalScrollView can scroll when the
                // chips are wider than the screen.
                addView(tabRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(44)))
            }
            addView(tabScroller, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44)))
            pager = ViewPager2(requireContext()).apply {
                id = R.id.home_viewpager
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
            // Zero height with weight 1 gives the pager all height left below the 44dp strip and
            // 14dp margin, 58dp in total, which matches the offset used in populateTabs.
            addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = dpToPx(14)
            })
        }
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) {
            presenter.detachView()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Marks the current page invisible while the child fragments can still be found, before
        // the adapter is detached.
        selectedId?.let(::resetFragmentState)
        selectedId = null
        pager.unregisterOnPageChangeCallback(pageChangeCallback)
        pager.adapter = null
        pagerAdapter = null
        pendingTabs = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_SELECTED_PAGE, selectedPage)
        super.onSaveInstanceState(outState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pager.registerOnPageChangeCallback(pageChangeCallback)
        // On a fresh start, members with favoritesAndRecent open on favorites (page 0); others
        // open on page 1, the first category.
        if (savedInstanceState == null && tabIds.isEmpty()) {
            selectedPage = if (MembershipManager.hasFeature("favoritesAndRecent")) 0 else 1
        }
        // Shows the built-in categories at once, with the user audio tab inserted by
        // UserAudioTabPolicy; the observer below later replaces them.
        populateTabs(
            tabs = UserAudioTabPolicy.insertAfterAll(createTabBeans(), getString(R.string.user_audio_tab_name)),
        )
        // Observed with viewLifecycleOwner, so emissions stop when the view is destroyed.
        presenter.loadTabs(false).observe(viewLifecycleOwner) { tabs ->
            submitTabs(tabs)
        }
    }

    private fun createTabBeans(): List<AudioTabBean> {
        // Category ids run from 100 to 107; populateTabs gives id 100 a fixed title and icon
        // whatever the bean carries.
        return listOf(
            AudioTabBean(getString(R.string.category_recommend), 100, "ic_mix_tab_all", isSelected = true),
            AudioTabBean(getString(R.string.category_nature_weather), 101, "ic_rain"),
            AudioTabBean(getString(R.string.category_human_society), 102, "ic_nuture"),
            AudioTabBean(getString(R.string.category_urban_activity), 103, "ic_city"),
            AudioTabBean(getString(R.string.category_daily_life), 104, "ic_home"),
            AudioTabBean(getString(R.string.category_living_animal), 105, "ic_animal"),
            AudioTabBean(getString(R.string.category_musical_instrument), 106, "ic_instrument"),
            AudioTabBean(getString(R.string.category_delicate_scent), 107, "ic_hamburger"),
        )
    }

    private fun populateTabs(tabs: List<AudioTabBean>) {
        // Drops tabs with id -1 and keeps only the first tab for each repeated id.
        val filtered = tabs.filterNot { it.categoryId == -1 }
            .distinctBy { it.categoryId }
        // The selected id is read before the lists are cleared, so the selection can follow the
        // same category to a new index.
        val previousId = tabIds.getOrNull(selectedPage)
        // 首个 Tab 为收藏页，以 Long.MIN_VALUE 标识
        val newTabIds =
            listOf(Long.MIN_VALUE) + filtered.map { it.categoryId.toLong() }
        tabIds.clear()
        tabIds.addAll(newTabIds)
        tabTitles.clear()
        tabIcons.clear()
        tabTitles += getString(R.string.cell_general_favorites)
        tabIcons += "@drawable/ic_my_collection"
        // Every tab except id 100 must have a non-null tabName, or this throws.
        tabTitles += filtered.map { if (it.categoryId == 100) getString(R.string.category_recommend) else it.tabName!! }
        tabIcons += filtered.map {
            if (it.categoryId == 100) {
                "@drawable/ic_mix_tab_all"
            } else {
                // A non-blank iconUrl takes precedence; otherwise the bean's resourceId is used.
                it.iconUrl?.takeUnless(String::isNullOrBlank) ?: it.resourceId
            }
        }
        val previousIndex = previousId?.let(tabIds::indexOf)?.takeIf { it >= 0 }
        // Example: if id 103 was at index 4 and is now at 3, selectedPage becomes 3; if it is
        // gone, the old index is clamped, so 9 with six tabs becomes 5.
        selectedPage = previousIndex ?: selectedPage.coerceIn(0, tabIds.lastIndex.coerceAtLeast(0))

        // One adapter is reused across rebuilds; it is attached the first time and only notified
        // afterwards.
        val adapter = pagerAdapter ?: MixPagerAdapter(this, 2).also { pagerAdapter = it }
        if (pager.adapter !== adapter) {
            pager.adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }

        tabRow.removeAllViews()
        tabViews.clear()
        tabLayouts.clear()
        tabTitles.forEachIndexed { index, title ->
            val iconRef = tabIcons.getOrNull(index).orEmpty()
            val iconRes = AudioIconResolver.resolveIconRes(requireContext(), iconRef)
            // A tab shows an icon when the reference resolves to a resource or is a URL; the label
            // then gets 5dp of left padding.
            val hasIcon = iconRes != 0 || AudioIconResolver.isIconUrl(iconRef)
            val label = TextView(requireContext()).apply {
                text = title
                textSize = 14f
                gravity = Gravity.CENTER
                includeFontPadding = false
                maxLines = 1
                setPadding(if (hasIcon) dpToPx(5) else 0, 0, 0, 0)
            }
            val item = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(16), 0, dpToPx(16), 0)
                if (hasIcon) {
                    addView(ImageView(requireContext()).apply {
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        // Local resources are set directly; URLs are loaded through Glide into the
                        // same ImageView.
                        if (iconRes != 0) setImageResource(iconRes)
                        else Glide.with(this).load(iconRef).into(this)
                    }, ViewGroup.LayoutParams(dpToPx(18), dpToPx(18)))
                }
                addView(label, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
                setOnClickListener {
                    // 收藏页需会员权限，未开通时走会员引导
                    if (index == 0 && !MembershipManager.hasFeature("favoritesAndRecent")) {
                        // The gate runs in the view's lifecycle scope with a source string chosen
                        // by the "running" argument, and the page is not changed from here.
                        viewLifecycleOwner.lifecycleScope.launch {
                            MembershipGate.ensureAccess(
                                requireActivity(),
                                "favoritesAndRecent",
                                if (arguments?.getBoolean("running", false) == true) {
                                    "sleep_monitor_running_sound_picker_favorite_tab"
                                } else {
                                    "sleep_monitor_sound_picker_favorite_tab"
                                },
                            )
                        }
                    } else {
                        // The selection then arrives through onPageSelected, which calls
                        // selectTab.
                        pager.setCurrentItem(index, true)
                    }
                }
            }
            tabViews += label
            tabLayouts += item
            tabRow.addView(
                item,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(42)).apply {
                    rightMargin = dpToPx(10)
                },
            )
        }
        // Highlighting is also applied directly, because setCurrentItem to the current page may
        // not raise onPageSelected.
        pager.setCurrentItem(selectedPage, false)
        updateTabHighlight(selectedPage)
        // After layout, the pager is measured and placed by hand 58dp below the parent's top; with
        // a parent 800px tall at density 2, it gets 684px starting at y 116.
        pager.post {
            val parent = pager.parent as? android.view.View ?: return@post
            pager.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(parent.width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(
                    (parent.height - dpToPx(58)).coerceAtLeast(0),
                    android.view.View.MeasureSpec.EXACTLY,
                ),
            )
            pager.layout(0, dpToPx(58), parent.width, parent.height)
        }
    }

    private fun selectTab(position: Int) {
        // Positions outside tabIds are ignored.
        val categoryId = tabIds.getOrNull(position) ?: return
        val oldId = selectedId
        selectedPage = position
        updateTabHighlight(position)
        // Reselecting the same id refreshes only the highlight; the child pages are not notified
        // again.
        if (oldId == categoryId) return
        oldId?.let(::resetFragmentState)
        selectedId = categoryId
        // Child fragments are looked up only while this fragment is added, since
        // childFragmentManager is not usable otherwise.
        val page = if (isAdded) {
            childFragmentManager.findFragmentByTag("f$categoryId")
        } else {
            null
        }
        when (page) {
            is FavoriteSoundPickerFragment -> {
                // Visibility comes from this host's favorites check; if the parent is some other
                // fragment, it falls back to that parent not being hidden.
                val visible = (page.parentFragment as? SleepSoundPickerContentFragment)?.isFavoritesTabSelected()
                    ?: (page.parentFragment?.isHidden != true)
                page.isVisibleToUser = visible
                // The page is rendered only when its view exists, and its list is redrawn only
                // after favorites have loaded.
                if (visible && page.view != null) {
                    page.render()
                    if (page.isFavoritesLoaded) {
                        page.refreshPlayingFromState()
                        page.renderList(page.mixes)
                    }
                }
            }
            is SoundTabFragment -> page.onTabSelected()
            is UserAudioLibraryFragment -> page.onTabSelected()
        }
    }

    /**
     * Marks the page for the given id as not visible; unknown or missing pages are ignored.
     */
    private fun resetFragmentState(oldId: Long) {
        val oldPage = if (isAdded) {
            childFragmentManager.findFragmentByTag("f$oldId")
        } else {
            null
        }
        when (oldPage) {
            is FavoriteSoundPickerFragment -> oldPage.isVisibleToUser = false
            is SoundTabFragment -> oldPage.isVisibleToUser = false
            is UserAudioLibraryFragment -> {
                oldPage.isVisibleToUser = false
                oldPage.uploadEntryAdapter?.setAnimationsEnabled(false)
                // The user audio page also stops upload animations and disables its back callback
                // so that it no longer handles back presses while off screen.
                oldPage.backPressedCallback?.isEnabled = false
            }
        }
    }

    private fun updateTabHighlight(position: Int) {
        // Does nothing until chips exist for this position.
        if (position !in tabViews.indices) return
        // Selected tabs are always bold; unselected tabs are bold in light mode and normal in
        // night mode.
        val isNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        tabViews.forEachIndexed { index, textView ->
            val selected = index == position
            textView.setTextColor(
                requireContext().getColor(if (selected) R.color.head_mix_tab_selected_color else R.color.head_mix_tab_unselect_color)
            )
            textView.setTypeface(
                android.graphics.Typeface.create(
                    android.graphics.Typeface.DEFAULT,
                    if (selected || !isNightMode) android.graphics.Typeface.BOLD
                    else android.graphics.Typeface.NORMAL
                )
            )
            tabLayouts[index].setBackgroundResource(
                if (selected) R.drawable.mix_tab_selected_bg else R.drawable.mix_tab_unselected_bg
            )
        }
        // Posted so chip positions are known; it centers the chosen chip, e.g. left 300, width 100
        // and a 400px scroller give 350 − 200 = 150, with negative results clamped to 0.
        tabScroller.post {
            val selectedLayout = tabLayouts.getOrNull(position) ?: return@post
            val targetScrollX =
                ((selectedLayout.left + selectedLayout.width / 2) - tabScroller.width / 2)
                    .coerceAtLeast(0)
            tabScroller.smoothScrollTo(targetScrollX, 0)
        }
    }

    /** ViewPager 静止时立即刷新 Tab，否则等滑动结束 */
    private fun submitTabs(tabList: List<AudioTabBean>) {
        // Tabs are applied at once only when the pager is at rest and nothing is queued; if a list
        // is already queued, the new one replaces it and waits for the next idle callback.
        val restingViewPager = !pager.isFakeDragging &&
            pager.scrollState == ViewPager2.SCROLL_STATE_IDLE &&
            pendingTabs == null
        if (restingViewPager) {
            populateTabs(tabList)
        } else {
            pendingTabs = tabList
        }
    }

    /**
     * Truncates toward zero: 18dp at density 2.625 is 47.25, which gives 47px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun isFavoritesTabSelected(): Boolean {
        // Used by selectTab to decide whether the favorites page is currently shown.
        return !isHidden && tabIds.getOrNull(selectedPage) == Long.MIN_VALUE
    }

    private companion object {
        /**
         * Bundle key for selectedPage across recreation.
         */
        const val STATE_SELECTED_PAGE = "selected_page"
    }
}
