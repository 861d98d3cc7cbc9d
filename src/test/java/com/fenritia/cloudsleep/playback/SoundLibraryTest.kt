/*
 * Drives the sound library end to end on a MainActivity with a running playback service. The test
 * adds a members-only sound to the shared catalogue, then walks the category chips: all sounds,
 * the user's own audio, and the rain page. It taps a rain sound and checks that it reaches the
 * service's SOUNDS group. Finally it buys a paid membership on the test server and waits for the
 * locked sound to show on the rain page. The three private extensions read the library's chips and
 * pages without touching its internals beyond tabViews, childFragmentManager and the adapter.
 */
package com.fenritia.cloudsleep.playback

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.mix.SoundLibraryFragment
import com.fenritia.cloudsleep.main.sounds.SharedViewModel
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.useraudio.ui.UserAudioLibraryFragment
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import standin.backend.TestBilling

/** The sound library: its category chips and pages, the user's own audio after "all", playing a sound, locked sounds. */
class SoundLibraryTest : AccountTestSupport() {

    /**
     * The label is taken from the last child of each tab view, so a chip's layout must keep its
     * TextView last or this cast fails.
     */
    private fun SoundLibraryFragment.chips() = tabViews.map { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }

    /**
     * The tag is "f" followed by the item id, the naming ViewPager2's FragmentStateAdapter uses.
     * For example, category 101 is found under "f101", so the pager's item ids must be the
     * category ids.
     */
    private fun SoundLibraryFragment.page(categoryId: Int) = childFragmentManager.findFragmentByTag("f$categoryId")

    /**
     * Returns an empty list while the page has no adapter or items yet, so the awaits below can
     * poll a page before it has loaded.
     */
    private fun SoundTabFragment.names() = adapter?.items?.map { it.name }.orEmpty()

    @Test
    fun chipsPagesPlayingASoundAndLockedSoundsFollowingTheMembership() {
        val service = startPlaybackService().get()
        // Stored before the activity is built, so MainActivity reads is_first_launch as false from
        // its first start.
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // a catalogue sound that is not shipped in the app: only members get it
        @Suppress("UNCHECKED_CAST")
        val catalogue = ViewModelProvider(activity)[SharedViewModel::class.java].liveData.value as MutableList<AudioItemBean>
        // Category 101 is the rain page's id (see the page lookup below). The sound must stay off
        // that page until the membership is paid.
        catalogue += AudioItemBean(name = "远海", iconSrc = "is_waves_sea", appUri = "remote/waves.wav", category = 101, audioId = 900)
        val library = SoundLibraryFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, library).commitNow()

        // The test polls rather than asserts because the chips are built asynchronously. The first
        // three must be, in order, all sounds, the user's own audio, and rain.
        await("the chips") { library.chips().size == 9 }
        assertEquals(listOf("全部", "我的音频", "雨声"), library.chips().take(3))
        await("the page of all sounds") { (library.page(100) as? SoundTabFragment)?.names()?.size == 26 }
        library.tabViews[1].performClick()
        // The second chip maps to page id -2, which is the user-audio fragment rather than a
        // SoundTabFragment.
        await("the user's own audio") { library.page(-2) is UserAudioLibraryFragment }
        library.tabViews[2].performClick()
        await("the rain page") { (library.page(101) as? SoundTabFragment)?.names()?.size == 4 }
        val rain = library.page(101) as SoundTabFragment
        assertTrue("远海" !in rain.names())

        // a tap plays the sound on the playback service
        await("the sound's row") { (rain.binding.soundList as RecyclerView).findViewHolderForAdapterPosition(0) != null }
        rain.binding.soundList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        await("the sound playing") { service.isGroupPlaying("SOUNDS") }
        // The SOUNDS group must hold exactly one active track, whose asset path is the tapped
        // sound's appUri.
        assertEquals(listOf(rain.adapter!!.items.first().appUri), service.audioManagers.getValue("SOUNDS").getActiveTracks().map { it.assetPath })

        // a paid membership reloads the catalogue with the locked sound in it
        signedIn(PHONE)
        // The order is created while signed in and marked paid on the test server. The refresh is
        // then run on the main thread, after which the rain page reloads with the locked sound.
        val order = runBlocking { MembershipManager.createOrder("pro_month_auto", "wechat_app") }.data!!.order
        TestBilling.markPaid(server, order.orderId)
        onMain { MembershipManager.refresh() }
        await("the locked sound listed") { "远海" in rain.names() }
    }
}
