/*
 * Hosts MixHomeFragment in a bare FragmentActivity and clicks its tab views. After each click it
 * polls with await, from AccountTestSupport, until the page's visible or active flag follows. The
 * discovery page is then leafed forward with navigate to check that its filter changes.
 */
package com.fenritia.cloudsleep.main

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.main.like.LikeFragment
import com.fenritia.cloudsleep.main.mix.MixHomeFragment
import com.fenritia.cloudsleep.main.mix.MixLeafDirection
import com.fenritia.cloudsleep.mixsquare.domain.FilterAlternate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The mix home (another version's main page) in a plain activity: its three tabs, and leafing through the feed's pages. */
class MixHomeTest : AccountTestSupport() {

    @Test
    fun tabsActivateDiscoveryLibraryAndFavouritesAndLeafingMovesThroughTheFeedsPages() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val home = MixHomeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
        // The tab row is found by position, as the first child of the home view's second child.
        // Its children 0, 1 and 2 are the discovery, sound library and favourites tabs.
        val tabs = ((home.requireView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
        await("the pages") { home.getDiscoveryFragment()?.view != null && home.getSoundLibraryFragment()?.view != null }

        tabs.getChildAt(1).performClick()
        await("the sound library") { home.selectedTab == 1 && home.getSoundLibraryFragment()!!.visible }
        tabs.getChildAt(0).performClick()
        val discovery = home.getDiscoveryFragment()!!
        // Discovery counts as ready once it is visible and builds its six filters. NEXT from there
        // moves the filter to FilterAlternate.
        await("the discovery feed") { home.selectedTab == 0 && discovery.visible && discovery.buildFilters().size == 6 }
        home.navigate(MixLeafDirection.NEXT)
        await("the members' filter") { discovery.filter == FilterAlternate }

        tabs.getChildAt(2).performClick()
        // Favourites is found in the child fragment manager by the tag f42003. Once it is active,
        // both other pages must report not visible.
        await("the favourites") { (home.childFragmentManager.findFragmentByTag("f42003") as? LikeFragment)?.active == true }
        assertEquals(false, discovery.visible)
        assertEquals(false, home.getSoundLibraryFragment()!!.visible)
    }
}
