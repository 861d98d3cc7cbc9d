package com.fenritia.cloudsleep.tabs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ItemAudioPlayBinding
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.main.sounds.SoundsFragment
import com.fenritia.cloudsleep.playback.advance
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SoundsTabTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grid(tab: SoundTabFragment): RecyclerView = tab.binding.soundList

    private fun names(tab: SoundTabFragment): List<String> {
        val list = grid(tab)
        return (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.nameText)!!).text.toString() }
    }

    private fun tap(tab: SoundTabFragment, name: String) {
        val list = grid(tab)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.nameText)!!.text == name }.performClick()
        idle()
    }

    @Test
    fun categoriesBecomeTabsAndTapsAddOrRemoveUpToFourSounds() {
        val service = startPlaybackService().get()
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        (activity.binding.bottomNav.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        idle()
        val fragment = activity.currentFragment as SoundsFragment

        // the seven categories of audio_tab_info.json, the first one selected
        val navigator = fragment.binding.indicatorSounds.navigator!!
        assertEquals(7, fragment.audioTabBeans.size)
        assertEquals("雨声", (navigator.getTitleAt(0) as TextView).text)
        assertTrue(navigator.getTitleAt(0).isSelected)

        val rain = fragment.tabFragments[0] as SoundTabFragment
        assertEquals(listOf("细雨", "大雨", "屋檐雨", "窗边雨"), names(rain))

        // a tap adds and plays the sound; the selection follows what plays
        val vm = fragment.soundsAudioViewModel
        fun playing() = service.getAllPlayingTracks().map { it.audioId }.toSet()
        tap(rain, "细雨")
        waitFor("the sound playing") { playing() == setOf(1) && service.isGroupPlaying("SOUNDS") }
        waitFor("the selection") { ItemAudioPlayBinding.bind(grid(rain).getChildAt(0)).glowView.visibility == View.VISIBLE }

        // tapping it again removes it
        tap(rain, "细雨")
        waitFor("the sound removed") { playing().isEmpty() }
        waitFor("the selection cleared") { ItemAudioPlayBinding.bind(grid(rain).getChildAt(0)).glowView.visibility != View.VISIBLE }

        // four sounds at most: the fifth only shows a toast
        listOf("细雨", "大雨", "屋檐雨", "窗边雨").forEachIndexed { i, name ->
            tap(rain, name)
            waitFor("$name playing") { playing().size == i + 1 && vm.uiState.value.run { isPlaying && trackCount == i + 1 } }
        }
        navigator.getTitleAt(1).performClick()
        idle()
        assertEquals(1, fragment.binding.vpRealasmr.currentItem)
        assertTrue(navigator.getTitleAt(1).isSelected)
        val nature = fragment.tabFragments[1] as SoundTabFragment
        tap(nature, "海浪")
        advance(500)
        assertEquals(4, playing().size)
        assertEquals(activity.getString(R.string.audio_max_track_limit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theSoundPagesComeBackWithTheirSoundsWhenTheScreenTurns() {
        startPlaybackService()
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        (controller.get().binding.bottomNav.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        idle()
        controller.recreate()
        waitFor("the rain page made again") {
            controller.get().supportFragmentManager.fragments.filterIsInstance<SoundTabFragment>()
                .any { page -> page.adapter?.items?.map { it.name } == listOf("细雨", "大雨", "屋檐雨", "窗边雨") }
        }
    }
}
