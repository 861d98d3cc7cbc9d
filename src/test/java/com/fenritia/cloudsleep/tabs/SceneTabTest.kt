package com.fenritia.cloudsleep.tabs

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.utils.CountdownManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneTabTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scenesSwipePlayAndOpenTheirPanels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = SceneFragment()
        activity.supportFragmentManager.beginTransaction().add(activity.binding.mainContainer.id, fragment).commitNow()
        idle()
        val binding = fragment.binding

        // the first scene of mix_audio_info.json is selected, with its mix's name
        assertEquals("雨夜小憩", binding.tvMixName.text)
        assertEquals(activity.getString(R.string.tip_unset_counter_down), binding.topContentFadeOnBlend.text)

        // play applies the scene's mix at its volumes
        binding.play.performClick()
        idle()
        assertEquals(
            listOf("add 1 0.6 audio/rain.wav", "add 8 0.5 audio/rain_window.wav", "add 30 0.4 audio/fireplace.wav", "playAll"),
            fragment.audioViewModel.log
        )

        // a swipe settles on the next scene
        val list: RecyclerView = binding.sceneList
        val current = (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition()
        list.smoothScrollToPosition(current + 1)
        idle()
        assertEquals("海边晚风", binding.tvMixName.text)

        // the countdown text opens the countdown chooser; the settings button the scene's mix panel
        binding.tvCountdownTime.performClick()
        assertEquals(CounterDownActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        binding.setting.performClick()
        assertEquals("海边晚风" to 0, activity.settings?.let { it.first?.mixName to it.second })

        // the top text follows the countdown; the label hides and shows the panels
        CountdownManager.state.value = CountdownManager.state.value.copy(state = CountdownManager.CountdownState.FINISHED)
        idle()
        assertEquals(activity.getString(R.string.tip_set_counter_down_again), binding.topContentFadeOnBlend.text)
        binding.visibility.performClick()
        idle()
        assertEquals(activity.getString(R.string.scene_show_panels), binding.visibility.text)
        binding.visibility.performClick()
        idle()
        assertEquals(activity.getString(R.string.scene_hide_panels), binding.visibility.text)
    }
}
