/*
 * Tests CustomCounterDownActivity. Start finishes with RESULT_OK and the hour and minute wheels
 * combined into total_minutes. Back finishes with RESULT_CANCELED, whatever the wheels show.
 */
package com.fenritia.cloudsleep.settings

import android.app.Activity
import android.os.Looper
import com.fenritia.cloudsleep.counterdown.CustomCounterDownActivity
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomCountdownTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private fun open(): CustomCounterDownActivity {
        val activity = Robolectric.buildActivity(CustomCounterDownActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun startReturnsTheHoursAndMinutesAsTotalMinutes() {
        val activity = open()
        assertEquals(0, activity.binding.customHourWheel.selectedItemPosition)
        // The hour wheel starts at 0, so one step gives 1 hour. The minute wheel starts at 0 too,
        // and 15 steps down wrap it to 45. The total is 1 × 60 + 45 = 105.
        dragWheel(activity.binding.customHourWheel, 1)
        dragWheel(activity.binding.customMinuteWheel, -15)
        activity.binding.customCounterDownStart.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1 * 60 + 45, shadowOf(activity).resultIntent.getIntExtra("total_minutes", -1))
    }

    @Test
    fun backClosesWithoutAResult() {
        val activity = open()
        dragWheel(activity.binding.customHourWheel, 2)
        // The hour wheel was moved, but back still returns no result.
        activity.binding.customCounterDownBack.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
