package com.fenritia.cloudsleep.main.mix

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.like.LikeFragment
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.membership.MembershipEntitlement
import com.fenritia.cloudsleep.models.AudioTabBean
import com.fenritia.cloudsleep.models.UserAudioTabPolicy
import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel
import com.fenritia.cloudsleep.sleepmonitor.FavoriteSoundPickerFragment
import com.fenritia.cloudsleep.sleepmonitor.SleepSoundPickerContentFragment
import com.fenritia.cloudsleep.useraudio.ui.UserAudioLibraryFragment
import kotlinx.coroutines.flow.FlowCollector

/**
 * The pages of the mix home (mode 0: discovery, library, favourites), of the sound library (mode 1:
 * one page a category, the user's own audio at -2) and of the sleep sound picker (mode 2: the
 * favourites first, then as the library). Page ids are the category ids, so a page's fragment has
 * the tag "f<id>".
 */
class MixPagerAdapter(private val host: Fragment, private val mode: Int = 0) : FragmentStateAdapter(host) {
    private val ids: List<Long>
        get() = when (host) {
            is SoundLibraryFragment -> host.tabCategoryIds
            is SleepSoundPickerContentFragment -> host.tabIds
            else -> HOME_IDS
        }

    override fun getItemCount(): Int = ids.size

    override fun getItemId(position: Int): Long = ids[position]

    override fun containsItem(itemId: Long): Boolean = itemId in ids

    override fun createFragment(position: Int): Fragment {
        val id = ids[position]
        if (mode == 0) return when (position) {
            0 -> DiscoveryFragment()
            1 -> SoundLibraryFragment()
            else -> LikeFragment()
        }
        return when (id) {
            Long.MIN_VALUE -> FavoriteSoundPickerFragment()
            USER_AUDIO_ID -> UserAudioLibraryFragment()
            else -> {
                val activity = host.requireActivity()
                val presenter = SoundsPresenter(ViewModelProvider(activity)[SharedViewModel::class.java])
                // The "all" category shows every sound (no category filter).
                SoundTabFragment(presenter, if (id == ALL_ID) -1 else id.toInt()).apply {
                    audioViewModel = ViewModelProvider(activity)[SoundsSharedAudioViewModel::class.java]
                }
            }
        }
    }

    companion object {
        private val HOME_IDS = listOf(42001L, 42002L, 42003L)
        private const val ALL_ID = 100L
        private const val USER_AUDIO_ID = -2L
    }
}

/** After the pager moves (mode 1: set up, mode 0: a page selected) the selected chip is shown again. */
class ScrollRunnable(private val fragment: SoundLibraryFragment, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) fragment.pendingScroll = false
        if (fragment.view != null) fragment.highlightTab(fragment.selectedIndex)
    }
}

/**
 * Mode 1: a loaded catalogue, with the user's own audio after "all", applied now or, while the pager
 * moves, once it settles. Mode 0: the pager was resized, so the selected chip is shown again.
 */
class PageChangeHandler(private val fragment: SoundLibraryFragment, private val mode: Int) : (List<AudioTabBean>?) -> Unit {
    override fun invoke(tabs: List<AudioTabBean>?) {
        if (mode == 0) {
            fragment.pager.post(ScrollRunnable(fragment, 1))
            return
        }
        if (tabs == null || fragment.view == null) return
        val next = UserAudioTabPolicy.insertAfterAll(tabs, fragment.getString(R.string.user_audio_tab_name))
        if (fragment.pager.scrollState == ViewPager2.SCROLL_STATE_IDLE) fragment.updateTabs(next) else fragment.pendingTabs = next
    }
}

/** The library's pager, telling [onResized] when its size changes. */
class PagerContainer(pager: ViewPager2, private val onResized: (List<AudioTabBean>?) -> Unit) : FrameLayout(pager.context) {
    init {
        addView(pager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldw != 0 && w != oldw) onResized(null)
    }
}

class CatalogObserver(private val handler: (List<AudioTabBean>?) -> Unit) : Observer<List<AudioTabBean>> {
    override fun onChanged(value: List<AudioTabBean>) = handler(value)
}

/** A membership change (mode 3) reloads the library's catalogue, so locked sounds follow it. */
class EntitlementCollector(private val fragment: SoundLibraryFragment, private val mode: Int) : FlowCollector<MembershipEntitlement> {
    private var last: MembershipEntitlement? = null

    override suspend fun emit(value: MembershipEntitlement) {
        val previous = last
        last = value
        if (mode == 3 && previous != null && previous != value) fragment.requestCatalogReload(false, true)
    }
}
