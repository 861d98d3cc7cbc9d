package com.fenritia.cloudsleep.sleep

import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.account.AccountTestSupport
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.playback.onMain
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.fenritia.cloudsleep.sleepmonitor.SleepMonitorFragment
import com.fenritia.cloudsleep.sleepmonitor.SleepSoundPickerContentFragment
import com.fenritia.cloudsleep.sleepmonitor.SleepSoundPickerDialogFragment
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import standin.backend.TestBilling

/** The sleep monitor's sound picker: a long press on its sound button opens it, and a picked sound plays. */
class SleepSoundPickerTest : AccountTestSupport() {

    @Test
    fun thePickerOpensFromTheSoundButtonAndAPickedSoundPlays() {
        // The service is made before any screen, so the app's bind to it finds the registered
        // binder.
        val service = startPlaybackService().get()
        signedIn(PHONE)
        val order = runBlocking { MembershipManager.createOrder("pro_month_auto", "wechat_app") }.data!!.order
        TestBilling.markPaid(server, order.orderId)
        onMain { MembershipManager.refresh() }
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val monitor = SleepMonitorFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, monitor).commitNow()
        monitor.restoreRunning(System.currentTimeMillis())

        monitor.requireView().findViewById<android.view.View>(R.id.sleepMonitorSound).performLongClick()
        await("the picker") {
            (monitor.childFragmentManager.findFragmentByTag("sleep_sound_picker") as? SleepSoundPickerDialogFragment)
                ?.childFragmentManager?.findFragmentByTag(SleepSoundPickerDialogFragment.CONTENT_TAG)?.view != null
        }
        // These casts hold because the wait above found these same fragments by their tags.
        val content = (monitor.childFragmentManager.findFragmentByTag("sleep_sound_picker") as SleepSoundPickerDialogFragment)
            .childFragmentManager.findFragmentByTag(SleepSoundPickerDialogFragment.CONTENT_TAG) as SleepSoundPickerContentFragment
        // favourites first, then "all", the user's own audio and the categories
        assertEquals(listOf(Long.MIN_VALUE, 100L, -2L, 101L), content.tabIds.take(4))
        val tab = content.requireView().findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.home_viewpager)
        // Item 1 is the tab with id 100 in the order asserted above.
        onMain { tab.setCurrentItem(1, false) }
        // ViewPager2's FragmentStateAdapter tags each page's fragment "f" plus its item id, so
        // "f100" is the page of the tab with id 100.
        await("the sounds of all categories") { (content.childFragmentManager.findFragmentByTag("f100") as? SoundTabFragment)?.adapter?.items?.size == 26 }
        val all = content.childFragmentManager.findFragmentByTag("f100") as SoundTabFragment
        // A row's view holder exists only once the list has been laid out.
        await("a sound's row") { (all.binding.soundList as RecyclerView).findViewHolderForAdapterPosition(0) != null }
        all.binding.soundList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        await("the picked sound playing") { service.isGroupPlaying("SOUNDS") }
        // The list must hold exactly one entry, the first row's sound, so no other track may be
        // active in the group.
        assertEquals(listOf(all.adapter!!.items.first().appUri), service.audioManagers.getValue("SOUNDS").getActiveTracks().map { it.assetPath })
    }
}
