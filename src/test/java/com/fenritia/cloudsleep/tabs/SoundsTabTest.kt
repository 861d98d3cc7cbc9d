package com.fenritia.cloudsleep.tabs

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ItemAudioPlayBinding
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.sounds.SoundTabFragment
import com.fenritia.cloudsleep.main.sounds.SoundsFragment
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = SoundsFragment()
        activity.supportFragmentManager.beginTransaction().add(activity.binding.mainContainer.id, fragment).commitNow()
        idle()

        // the seven categories of audio_tab_info.json, the first one selected
        val navigator = fragment.binding.indicatorSounds.navigator!!
        assertEquals(7, fragment.audioTabBeans.size)
        assertEquals("雨声", (navigator.getTitleAt(0) as TextView).text)
        assertTrue(navigator.getTitleAt(0).isSelected)

        val rain = fragment.tabFragments[0] as SoundTabFragment
        assertEquals(listOf("细雨", "大雨", "屋檐雨", "窗边雨"), names(rain))

        // a tap adds and plays the sound; the selection follows what plays
        val vm = fragment.soundsAudioViewModel
        tap(rain, "细雨")
        assertEquals(listOf("add 1", "play 1"), vm.log)
        val first = ItemAudioPlayBinding.bind(grid(rain).getChildAt(0))
        assertEquals(View.VISIBLE, first.glowView.visibility)

        // tapping it again removes it
        tap(rain, "细雨")
        assertEquals("remove 1", vm.log.last())

        // four sounds at most: the fifth only shows a toast
        listOf("细雨", "大雨", "屋檐雨", "窗边雨").forEach { tap(rain, it) }
        vm.log.clear()
        navigator.getTitleAt(1).performClick()
        idle()
        assertEquals(1, fragment.binding.vpRealasmr.currentItem)
        assertTrue(navigator.getTitleAt(1).isSelected)
        val nature = fragment.tabFragments[1] as SoundTabFragment
        tap(nature, "海浪")
        assertTrue(vm.log.isEmpty())
        assertEquals(activity.getString(R.string.audio_max_track_limit), ShadowToast.getTextOfLatestToast())
    }
}
