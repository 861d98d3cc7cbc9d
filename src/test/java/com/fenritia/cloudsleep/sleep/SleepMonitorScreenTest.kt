/*
 * Robolectric tests of the sleep monitor screen. The fragment is hosted in an activity and its
 * buttons are clicked. Any service it asks to start is captured and then driven by hand through
 * Robolectric's service controller. One test covers onboarding, monitoring and a confirmed stop;
 * the other covers the membership gate for sleep sounds.
 */
package com.fenritia.cloudsleep.sleep

import android.Manifest
import android.content.ComponentName
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.membership.MembershipActivity
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.playback.startPlaybackService
import com.fenritia.cloudsleep.playback.waitFor
import com.fenritia.cloudsleep.sleepmonitor.SleepMonitorFragment
import com.fenritia.cloudsleep.sleepmonitor.SleepMonitorService
import com.fenritia.cloudsleep.sleepmonitor.SleepMonitorStatus
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SleepMonitorScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        closeWhatTheTestLeftOpen()
        // Removes the fake microphone source so a later test does not read it.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Adds the fragment under the activity's content view and waits until it shows its idle status
     * text.
     */
    private fun host(activity: FragmentActivity): SleepMonitorFragment {
        val fragment = SleepMonitorFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor("the idle screen") { fragment.statusText?.text == "准备好入睡了吗？" }
        return fragment
    }

    @Test
    fun theOnboardingThenANightMonitoredByTheServiceAndStoppedWithConfirmation() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read is reported as full, without any samples being written.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = sizeInShorts
        })
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = host(activity)

        // the first start shows the onboarding; its button starts the service
        fragment.requireView().findViewById<Button>(R.id.sleepMonitorStart).performClick()
        waitFor("the onboarding") { fragment.childFragmentManager.findFragmentByTag("sleep_monitor_onboarding")?.view != null }
        // Only the onboarding shows at first; no service is started until the onboarding's own
        // button is pressed.
        assertEquals(null, shadowOf(app).peekNextStartedService())
        fragment.requireView().findViewById<Button>(R.id.sleepMonitorOnboardingStart).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, SleepMonitorService::class.java), start.component)
        assertTrue(ViewEffectsHelper.defaultMMKV.decodeBool("sleep_monitor_onboarded", false))
        // Robolectric records started services without running them, so the service is built from
        // the captured intent and its start command is called by hand.
        val controller = Robolectric.buildService(SleepMonitorService::class.java, start).create().startCommand(0, 1)
        waitFor("monitoring") { controller.get().status == SleepMonitorStatus.MONITORING }
        waitFor("the running screen") { fragment.statusText?.text == "正在监测睡眠" }
        // The elapsed time starts at zero hours and zero minutes.
        assertTrue(fragment.timeText!!.text.startsWith("00:00:"))

        // a night under 30 minutes asks first; "结束" stops it and the night is kept
        fragment.requireView().findViewById<Button>(R.id.sleepMonitorStop).performClick()
        waitFor("the confirmation") { fragment.dialog?.isShowing == true }
        // Walks the dialog's views by position: the content frame, its first child, then the card.
        // In the card, child 2 is the button row, and that row's second button is the one pressed.
        // Any change to the dialog layout breaks these indices.
        val card = (fragment.dialog!!.window!!.decorView.findViewById<android.widget.FrameLayout>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as LinearLayout
        ((card.getChildAt(2) as LinearLayout).getChildAt(1) as Button).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(SleepMonitorService.ACTION_STOP, stop.action)
        // The stop intent is also delivered by hand, as start id 2.
        controller.withIntent(stop).startCommand(0, 2)
        waitFor("the kept night") { fragment.statusText?.text == "本次睡眠已记录" }
        waitFor("the service stopped") { shadowOf(controller.get()).isStoppedBySelf }
    }

    @Test
    fun aNonMemberMeetsTheMembershipGateWhenPlayingASleepSoundWhileMonitoring() {
        startPlaybackService()
        // MainActivity starts with the first-launch flag already cleared in MMKV.
        ViewEffectsHelper.defaultMMKV.encode("is_first_launch", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = host(activity)
        // Puts the screen into its running state from a start time, with no monitoring service
        // started.
        fragment.restoreRunning(System.currentTimeMillis())

        fragment.requireView().findViewById<Button>(R.id.sleepMonitorSound).performClick()
        waitFor("the membership page") { shadowOf(activity).peekNextStartedActivity()?.component?.className == MembershipActivity::class.java.name }
        // The gate keeps the sound from starting: no sound is active, and the sound button is
        // still there.
        assertEquals(false, activity.soundsSharedViewModel.hasActiveSounds())
        assertNotNull(fragment.soundButton)
    }
}
