/*
 * Drives MainActivity under Robolectric by clicking real views and advancing the paused main
 * looper's clock, so delayed posts, dialogs and timed overlays settle before each check. The
 * shared settings store is both an input and an output: the first-launch flag chooses between the
 * agreement flow and a direct start, and tests read back what the screen saved. The tests cover
 * the agreement and welcome flow, switching tabs, the countdown, and the mixing panel. Mixing and
 * playback are checked through waitFor, because their results reach the shared view model and the
 * service later. The @After hook closes what a test opened, so it can't leak into the next test.
 */
package com.fenritia.cloudsleep.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.fenritia.cloudsleep.App
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
import com.fenritia.cloudsleep.database.audio.SimpleMixAudioModel
import com.fenritia.cloudsleep.dialog.AgreementDialog
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.main.like.LikeFragment
import com.fenritia.cloudsleep.main.scene.SceneFragment
import com.fenritia.cloudsleep.main.setting.SettingFragment
import com.fenritia.cloudsleep.main.sounds.SoundsFragment
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.player.MixingState
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import com.umeng.commonsdk.UMConfigure
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    /**
     * A getter, so each read goes to ViewEffectsHelper.defaultMMKV as it is at that moment, not to
     * a value captured when the test object was built.
     */
    private val settings get() = ViewEffectsHelper.defaultMMKV

    /**
     * Moves the main looper's clock on by millis and runs everything due by then. With the default
     * 0 it only drains what is already queued, which is enough after a click but not for timed
     * work.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Kept after launch so tests can ask the running AudioPlaybackService about playback, for
     * example whether a group is playing.
     */
    private lateinit var service: org.robolectric.android.controller.ServiceController<com.fenritia.cloudsleep.service.AudioPlaybackService>

    /**
     * Starts the playback service first, then builds the activity. With firstLaunch false the
     * first-launch flag is cleared beforehand, so the later test finds no agreement dialog.
     * setup() takes the activity through create, start and resume, and the final idle drains what
     * those steps posted.
     */
    private fun launch(firstLaunch: Boolean): MainActivity {
        service = startPlaybackService()
        if (!firstLaunch) settings.encode("is_first_launch", false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Returns the most recently added CommonDialog among the activity's fragments, or null if none
     * is there. Callers use !!, so a flow that failed to open the dialog fails the test at that
     * point.
     */
    private fun commonDialog(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().lastOrNull()

    /**
     * Clicks item index inside the bottom navigation's first child; the tests use 0 for scene, 1
     * for favourites, 2 for sounds and 3 for settings. It then gives the looper 400 ms so the
     * posted fragment switch can run.
     */
    private fun tab(activity: MainActivity, index: Int) {
        (activity.binding.bottomNav.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        idle(400)
    }

    @Test
    fun firstLaunchAgreementWelcomeAndOneTimePrompts() {
        val activity = launch(firstLaunch = true)
        // The cast fails the test if a first launch did not show the dialog under this tag.
        val agreement = activity.supportFragmentManager.findFragmentByTag("AgreementDialog") as AgreementDialog
        agreement.binding.tvAgree.performClick()
        idle()
        // The flag is read with a default of true, so a missing key would fail the check too.
        // Agreeing also initialises UMConfigure.
        assertFalse(settings.decodeBool("is_first_launch", true))
        assertTrue(UMConfigure.isInit())

        // the overlay's 2 s, then the 500 ms cross-fade to the main content
        idle(2700)
        // 2700 ms leaves 200 ms beyond the 2000 + 500 counted above. By then the overlay is
        // detached, the main container is visible, the one-time swipe tip has been toasted and its
        // flag is stored.
        assertNull(activity.binding.welcomeOverlayView.parent)
        assertEquals(View.VISIBLE, activity.binding.mainContainer.visibility)
        assertEquals(activity.getString(R.string.swipe_change_scene_tip), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.decodeBool("key_is_swipe_change_scene_tip_showed", false))

        // the notification prompt: confirm asks for the permission, and the choice is kept
        commonDialog(activity)!!.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        idle()
        // The stored flag records that the prompt was answered, and lastRequestedPermission shows
        // the confirm button went on to request POST_NOTIFICATIONS.
        assertTrue(settings.decodeBool("key_is_request_notification_permission", false))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun refusingTheAgreementClosesTheAppAndALaterLaunchGoesStraightOn() {
        val refused = launch(firstLaunch = true)
        (refused.supportFragmentManager.findFragmentByTag("AgreementDialog") as AgreementDialog).binding.tvDisagree.performClick()
        // Disagreeing finishes the activity rather than carrying on to the main content.
        idle()
        assertTrue(refused.isFinishing)

        // a later cold start with auto-play on goes straight on and plays the scene's mix
        settings.encode("key_is_auto_play_audio", true)
        // Auto-play and the cold-start flag together are what the later launch acts on; the last
        // assertion checks the flag has been cleared once the scene plays.
        App.isColdStart = true
        val later = launch(firstLaunch = false)
        assertNull(later.supportFragmentManager.findFragmentByTag("AgreementDialog"))
        idle(2700)
        assertEquals(View.VISIBLE, later.binding.mainContainer.visibility)
        // Playback is checked through waitFor rather than a single assert, because the service's
        // SCENE group starts after the launch returns.
        waitFor("the scene playing") { service.get().isGroupPlaying("SCENE") }
        assertFalse(App.isColdStart)
    }

    @Test
    fun bottomTabsShowTheirFragments() {
        val activity = launch(firstLaunch = false)
        // Before any tab is clicked, the scene tab is current.
        assertTrue(activity.currentFragment is SceneFragment)
        tab(activity, 1)
        assertTrue(activity.currentFragment is LikeFragment)
        assertEquals(View.VISIBLE, activity.binding.tabOverlay.visibility)
        tab(activity, 2)
        assertTrue(activity.currentFragment is SoundsFragment)
        tab(activity, 3)
        assertTrue(activity.currentFragment is SettingFragment)
        // Switching to settings hides the favourites fragment instead of removing it, so it is
        // still at index 1 of activity.fragments.
        assertTrue(activity.fragments[1].isHidden)
    }

    @Test
    fun playBarCountdownAndMixingButton() {
        val activity = launch(firstLaunch = false)
        activity.binding.floatingView.counterDownBtn.performClick()
        // The shadow records the start for a result instead of launching CounterDownActivity, so
        // the chooser's intent can be inspected and answered.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CounterDownActivity::class.java.name, chooser.intent.component?.className)
        // Delivers a preset 30-minute choice back as if CounterDownActivity had returned it.
        shadowOf(activity).receiveResult(
            chooser.intent, Activity.RESULT_OK, Intent().putExtra("countdown_type", "preset").putExtra("minutes", 30)
        )
        // After one second of looper time, the 30 * 60 * 1000 = 1 800 000 ms countdown shows
        // 29:59, the time left in minutes and seconds.
        idle(1000)
        val countdown = CountdownManager.stateFlow.value
        assertEquals(30 * 60 * 1000L, countdown.totalMillis)
        assertEquals(CountdownManager.CountdownState.RUNNING, countdown.state)
        assertEquals("29:59", activity.binding.floatingView.floatingCounterDownTime.text.toString())

        // nothing mixing on the sounds tab: the panel can't open
        tab(activity, 2)
        activity.binding.floatingView.audioMixingBtn.performClick()
        // With nothing mixing, the button only toasts cant_custom_mixture and leaves the custom
        // audio panel closed.
        assertEquals(activity.getString(R.string.cant_custom_mixture), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.binding.customAudioSettingView.isShowing)
    }

    @Test
    fun mixPanelChangesVolumeAndSavesTheMixToFavourites() {
        val activity = launch(firstLaunch = false)
        tab(activity, 2)
        // The shared view model and the presenter are used directly to put the first two library
        // sounds into the mix, in place of taps.
        val viewModel = activity.soundsSharedViewModel
        val sounds = activity.soundsPresenter.getAudioItems()!!.take(2)
        viewModel.addMixedTracks(sounds)
        // Waits for the mixing state and the track count together, so the panel opened below has
        // both rows.
        waitFor("two sounds mixing") { viewModel.uiState.value.mixingState == MixingState.MIXING && viewModel.trackFlow.value.size == 2 }

        activity.binding.floatingView.audioMixingBtn.performClick()
        idle(300)
        val panel = activity.binding.customAudioSettingView
        assertTrue(panel.isShowing)
        val rows = panel.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.audioRecyclerView)
        // The panel's list holds one row per mixed track, so two sounds give itemCount 2.
        assertEquals(2, rows.adapter!!.itemCount)

        // a volume change reaches the player
        val first = panel.currentMixtureAudioInfo!!.audioMapping[0]
        // The volume is set as the string "0.2" on the first mapping, and onVolumeChanged is
        // called as a slider would call it. hasChanges makes the later back press see unsaved
        // changes.
        first.volume = "0.2"
        panel.hasChanges = true
        panel.onVolumeChanged!!.invoke(panel.currentMixtureAudioInfo!!.audioMapping)
        // The player's volumes are keyed by audioId as a string and compared as floats within 0.01
        // of 0.2.
        waitFor("the new volume") { viewModel.trackVolumesFlow.value[first.audioId.toString()]?.let { kotlin.math.abs(it - 0.2f) < 0.01f } == true }

        // back with unsaved changes asks first; saving opens the collect panel with a default name
        activity.onBackPressedDispatcher.onBackPressed()
        // Back with unsaved changes opens a CommonDialog, and confirming it opens the collect
        // panel.
        idle()
        commonDialog(activity)!!.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        idle(300)
        val collect = activity.binding.collectLayout
        assertTrue(collect.isShowing)
        assertEquals("混音1", collect.titleView!!.text.toString())
        collect.findViewById<EditText>(R.id.nameInput).setText("晚安混音")
        collect.findViewById<View>(R.id.saveButton).performClick()
        // The save is checked in two places: the stored mixture record read through
        // SimpleMixAudioModel, and the favourites held by the presenter's LikeViewState, whose
        // items may be null.
        waitFor("the saved favourite") {
            runBlocking { SimpleMixAudioModel().getAllMixtureAudios() }.orEmpty().any { it.mixName == "晚安混音" }
        }
        waitFor("the favourites list") {
            ((activity.presenter.model as LikeViewState).items ?: emptyList<Any>()).any { (it as com.fenritia.cloudsleep.database.audio.MixAudio).mixName == "晚安混音" }
        }
        assertFalse(collect.isShowing)

        // deleting a row takes its sound out of the mix
        activity.setMainClickable(true)
        // Main-screen clicks are re-enabled before the panel is reopened for the delete check.
        activity.binding.floatingView.audioMixingBtn.performClick()
        idle(300)
        // Deleting the second row removes its sound from trackFlow and its row from the adapter,
        // leaving one of each.
        rows.getChildAt(1).findViewById<View>(R.id.deleteIcon).performClick()
        waitFor("one sound left") { viewModel.trackFlow.value.size == 1 }
        assertEquals(1, rows.adapter!!.itemCount)
    }
}
