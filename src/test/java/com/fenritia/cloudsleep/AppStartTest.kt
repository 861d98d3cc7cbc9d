/*
 * Checks app start under Robolectric: the Application is the app's App class and is registered in
 * AppContextHolder, the analytics SDK reports pre-initialisation, the countdown is idle, and MMKV
 * storage returns what was written. It then checks that the welcome screen starts the main screen
 * and finishes, and that the main screen built from that intent shows its welcome overlay.
 */
package com.fenritia.cloudsleep

import android.content.Intent
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.utils.CountdownManager
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import com.fenritia.cloudsleep.welcome.WelcomeActivity
import com.umeng.commonsdk.UMConfigure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    @Test
    fun appStartsAndWelcomeHandsOnToMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(app, AppContextHolder.instance)
        assertSame(app, AppContextHolder.application)
        assertTrue(UMConfigure.isPreInit())
        assertEquals(CountdownManager.CountdownState.IDLE, CountdownManager.stateFlow.value.state)
        // The write comes first because reading an unset key would just return the false default;
        // reading back true shows the default MMKV store is ready.
        ViewEffectsHelper.defaultMMKV.encode("probe", true)
        assertTrue(ViewEffectsHelper.getBooleanSetting("probe", false))

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next: Intent = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(welcome.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.binding.welcomeOverlayView.isShown)
    }
}
