package com.fenritia.cloudsleep.tabs

import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.playback.exoPlayerOf
import com.fenritia.cloudsleep.playback.hasVolume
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

@RunWith(RobolectricTestRunner::class)
class SceneTabTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scenesSwipePlayAndOpenTheirPanels() {
        val service = startPlaybackService().get()
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        (activity.binding.bottomNav.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        idle()
        val fragment = activity.currentFragment as SceneFragment
        val binding = fragment.binding

        // the first scene of mix_audio_info.json is selected, with its mix's name
        assertEquals("雨夜小憩", binding.tvMixName.text)
        assertEquals(activity.getString(R.string.tip_unset_counter_down), binding.topContentFadeOnBlend.text)

        // play applies the scene's mix at its volumes
        binding.play.performClick()
        val volumes = mapOf("1" to 0.6f, "8" to 0.5f, "30" to 0.4f)
        waitFor("the scene's mix playing") {
            service.groupTracksFlow("SCENE").value.map { it.audioId.toString() }.toSet() == volumes.keys &&
                service.isGroupPlaying("SCENE")
        }
        waitFor("the scene's volumes") { volumes.all { (id, volume) -> exoPlayerOf(service, "SCENE", id).hasVolume(volume) } }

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
        idle()
        val panel = activity.binding.customAudioSettingView
        assertTrue(panel.isShowing)
        assertEquals("海边晚风", panel.currentMixtureAudioInfo?.mixName)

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
