package com.fenritia.cloudsleep.tabs

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.databinding.ItemCollectionAudioBinding
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.main.LikeViewState
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.main.like.LikeFragment
import com.fenritia.cloudsleep.main.like.LikePresenter
import com.fenritia.cloudsleep.playback.advance
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.exoPlayerOf
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LikeTabTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(fragment: LikeFragment): List<ItemCollectionAudioBinding> {
        val list = fragment.binding.recyclerView
        return (0 until list.childCount).map { ItemCollectionAudioBinding.bind(list.getChildAt(it)) }
    }

    private fun names(fragment: LikeFragment): List<String> = fragment.audioAdapter!!.items.map { it.mixName }

    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun savedMixesPlaySearchAndDelete() {
        val service = startPlaybackService().get()
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = activity.presenter.model as LikeViewState
        waitFor("the official mixes") { !state.items.isNullOrEmpty() }
        // one mix the user saved later joins the official mixes of mix_audio_info.json
        val custom = MixAudio("我的混音", "细雨、海浪", "[]", "1-10", System.currentTimeMillis() + 10_000, MixAudioOrigin.CUSTOM)
        LikePresenter().fillUniqueMixBeanLists(activity.soundsPresenter.getAudioItems()!!, listOf(custom))
        state.items = state.items + custom
        (activity.binding.bottomNav.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        idle()
        val fragment = activity.currentFragment as LikeFragment

        // custom mixes first, each with its origin label
        val shown = rows(fragment)
        assertEquals(listOf("我的混音", "雨夜小憩", "海边晚风", "林间溪流", "雷雨之夜"), names(fragment))
        assertEquals("我的混音", shown[0].nameText.text)
        assertEquals(activity.getString(R.string.text_custom_audio), shown[0].originText.text)
        assertEquals(activity.getString(R.string.text_official_audio), shown[1].originText.text)

        // a tap plays the mix; a tap on the mix already playing does not restart it
        val rainy = shown.first { it.nameText.text == "雨夜小憩" }
        touch(rainy.touchView)
        waitFor("the mix playing") {
            service.getAllPlayingTracks().map { it.audioId }.toSet() == setOf(1, 8, 30) && service.isGroupPlaying("SOUNDS")
        }
        val player = exoPlayerOf(service, "SOUNDS", "1")
        touch(rainy.touchView)
        advance(1000)
        assertSame(player, exoPlayerOf(service, "SOUNDS", "1"))

        // the playing mix is highlighted
        waitFor("the playing row") { rows(fragment).first { it.nameText.text == "雨夜小憩" }.gifView.visibility == View.VISIBLE }

        // search by name, with a clear button
        fragment.binding.etSearch.setText("雨")
        idle()
        assertEquals(setOf("雨夜小憩", "雷雨之夜"), names(fragment).toSet())
        assertEquals(View.VISIBLE, fragment.binding.clearButton.visibility)
        fragment.binding.etSearch.setText("没有这个")
        idle()
        assertEquals(emptyList<String>(), names(fragment))
        fragment.binding.clearButton.performClick()
        idle()
        assertEquals(5, names(fragment).size)
        assertEquals(View.GONE, fragment.binding.clearButton.visibility)
        assertEquals(View.GONE, fragment.binding.emptyView.visibility)

        // swipe a row open and delete it after confirming
        val row = rows(fragment)[0]
        row.swipeLayout.open(false)
        row.clickView.performClick()
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().last()
        val title = dialog.requireView().findViewById<android.widget.TextView>(R.id.tvTitle)!!
        assertEquals(activity.getString(R.string.delete_mix_audio_please), title.text)
        dialog.requireView().findViewById<View>(R.id.tvConfirm)!!.performClick()
        idle()
        assertTrue(state.items.none { it.mixName == "我的混音" })
        assertEquals(listOf("雨夜小憩", "海边晚风", "林间溪流", "雷雨之夜"), names(fragment))
    }
}
