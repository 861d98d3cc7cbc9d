/*
 * Tests CounterDownActivity, which lists countdown choices. A preset row finishes the activity
 * with RESULT_OK, countdown_type "preset" and its minutes. The custom row starts
 * CustomCounterDownActivity for a result, and when that returns total_minutes, the chooser
 * finishes with countdown_type "custom" and forwards the same total.
 */
package com.fenritia.cloudsleep.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.counterdown.CounterDownActivity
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
class CountdownChooserTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private fun open(): CounterDownActivity {
        val activity = Robolectric.buildActivity(CounterDownActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Reads the counterText of each child currently attached to the list. Rows not laid out are
     * not included.
     */
    private fun rows(activity: CounterDownActivity): List<TextView> {
        val list = activity.binding.counterDownList
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.counterText)!! }
    }

    @Test
    fun aPresetRowReturnsItsMinutes() {
        val activity = open()
        // The click goes to the row's parent view, since the row, not its label, handles the tap.
        val row = rows(activity).single { it.text.toString() == "30 分钟" }
        (row.parent as android.view.View).performClick()

        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("preset", result.getStringExtra("countdown_type"))
        // Returns -1 if the extra is missing, so the check fails rather than passing on a default.
        assertEquals(30, result.getIntExtra("minutes", -1))
    }

    @Test
    fun theCustomRowOpensTheCustomScreenAndReturnsItsTotal() {
        val activity = open()
        val row = rows(activity).single { it.text.toString() == "自定义" }
        (row.parent as android.view.View).performClick()

        // The started activity's intent is fed back with RESULT_OK and 95 minutes, standing in for
        // the user picking a custom total.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CustomCounterDownActivity::class.java.name, started.intent.component?.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("total_minutes", 95))

        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals("custom", result.getStringExtra("countdown_type"))
        // The total is forwarded under the same total_minutes key, so 95 in gives 95 out.
        assertEquals(95, result.getIntExtra("total_minutes", -1))
    }
}
