/*
 * Tests SolmeZoActivity's bedtime reminder with Robolectric's alarm, notification and toast
 * shadows. Confirming stores the time and days in MMKV and schedules one exact, wake-up,
 * allow-while-idle alarm per chosen day, using the Calendar day constant as request code. Firing
 * an alarm posts a notification whose text comes from reminder_infos.json and re-arms that same
 * day. Confirming with no day selected is refused. Switching the reminder off cancels every alarm.
 * Without notification permission, a dialog either turns the switch off or requests the
 * permission.
 */
package com.fenritia.cloudsleep.settings

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.playback.closeWhatTheTestLeftOpen
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BedtimeReminderTest {

    @After
    fun closeWhatWasLeftOpen() = closeWhatTheTestLeftOpen()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access takes a fresh shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Permission must be granted before the activity is built, since it is checked when the switch
     * is used. Idling the main looper runs the work the activity posts while setting up.
     */
    private fun openReminder(grantNotifications: Boolean = true): SolmeZoActivity {
        if (grantNotifications) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
        val activity = Robolectric.buildActivity(SolmeZoActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun confirmSetsOneExactWeeklyAlarmPerChosenDayAndTheReceiverNotifiesAndRearms() {
        val activity = openReminder()
        val binding = activity.binding
        // the default reminder: 22:00 every day, switch off
        assertEquals(22, binding.hourWheel.selectedItemPosition)
        assertEquals(0, binding.minuteWheel.selectedItemPosition)
        assertFalse(binding.switchReminder.isChecked)

        // One step up takes the hour from 22 to 23. Two steps down take the minute from 0 to 58,
        // which shows the minute wheel wraps.
        dragWheel(binding.hourWheel, 1)
        dragWheel(binding.minuteWheel, -2)
        // Every day starts selected, so these clicks deselect Saturday and Sunday, leaving Monday
        // to Friday, the five days checked below.
        binding.btnSaturday.performClick()
        binding.btnSunday.performClick()
        binding.switchReminder.performClick()
        assertEquals(23, binding.hourWheel.selectedItemPosition)
        assertEquals(58, binding.minuteWheel.selectedItemPosition)
        assertFalse(binding.btnSunday.isSelected)
        assertTrue(binding.btnFriday.isSelected)

        binding.btnConfirm.performClick()

        assertTrue(activity.isFinishing)
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        val stored = JSONObject(ViewEffectsHelper.defaultMMKV.decodeString("sleep_reminder_settings", "")!!)
        assertEquals(23, stored.getInt("hour"))
        assertEquals(58, stored.getInt("minute"))
        assertEquals(5, stored.getJSONArray("selectedDays").length())
        assertTrue(ViewEffectsHelper.getBooleanSetting("key_is_sleep_reminder_open", false))

        val scheduled = alarms.scheduledAlarms
        val weekdays = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)
        // There is exactly one alarm per chosen day, and its request code is that day's Calendar
        // constant, e.g. Calendar.MONDAY.
        assertEquals(weekdays.toSet(), scheduled.map { shadowOf(it.operation).requestCode }.toSet())
        val now = System.currentTimeMillis()
        for (alarm in scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
            assertTrue(alarm.isAllowWhileIdle)
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            // Each alarm falls on the weekday named by its request code, at 23:58.
            assertEquals(shadowOf(alarm.operation).requestCode, at.get(Calendar.DAY_OF_WEEK))
            assertEquals(23, at.get(Calendar.HOUR_OF_DAY))
            assertEquals(58, at.get(Calendar.MINUTE))
            // Every trigger lies within the next seven days, so a day earlier in the week is
            // scheduled for next week, not in the past.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * 24 * 3600_000L)
        }

        // the alarm goes off: the manifest's receiver shows the reminder and arms the same day again
        val fired = alarms.peekNextScheduledAlarm()!!
        val day = shadowOf(fired.operation).requestCode
        // Firing delivers the PendingIntent to the receiver declared in the manifest. Idling then
        // lets it post the notification and re-arm.
        alarms.fireAlarm(fired)
        shadowOf(Looper.getMainLooper()).idle()

        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        val text = notifications[0].extras.getString("android.text")
        val infos = context.assets.open("reminder_infos.json").reader().readText()
        // The text must be non-empty and appear in the reminder_infos.json asset.
        assertTrue(text!!.isNotEmpty() && infos.contains(text))
        // There are still five alarms: the fired day is replaced, not added.
        assertEquals(5, alarms.scheduledAlarms.size)
        val rearmed = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == day }
        val at = Calendar.getInstance().apply { timeInMillis = rearmed.triggerAtTime }
        assertEquals(day, at.get(Calendar.DAY_OF_WEEK))
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(58, at.get(Calendar.MINUTE))
        assertTrue(rearmed.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun confirmWithNoDayKeepsThePageOpenAndTurningTheSwitchOffCancelsTheAlarms() {
        val activity = openReminder()
        val binding = activity.binding
        // With every day selected by default, turning the switch on and confirming schedules seven
        // alarms.
        binding.switchReminder.performClick()
        binding.btnConfirm.performClick()
        assertEquals(7, alarms.scheduledAlarms.size)

        // Reopening the page reads the stored settings back, so the switch shows on.
        val again = openReminder()
        assertTrue(again.binding.switchReminder.isChecked)
        listOf(again.binding.btnMonday, again.binding.btnTuesday, again.binding.btnWednesday, again.binding.btnThursday,
            again.binding.btnFriday, again.binding.btnSaturday, again.binding.btnSunday).forEach { it.performClick() }
        // With no day selected, confirm shows a toast, keeps the page open and leaves the seven
        // alarms untouched.
        again.binding.btnConfirm.performClick()
        assertEquals("请至少选择一天", ShadowToast.getTextOfLatestToast())
        assertFalse(again.isFinishing)
        assertEquals(7, alarms.scheduledAlarms.size)

        // Switched off, confirm succeeds even with no day selected and cancels all alarms.
        again.binding.switchReminder.performClick()
        again.binding.btnConfirm.performClick()
        assertTrue(again.isFinishing)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun withoutNotificationPermissionTheDialogAsksForItOrTurnsTheSwitchOff() {
        val activity = openReminder(grantNotifications = false)
        // Without the permission, turning the switch on shows a CommonDialog instead of enabling
        // the reminder.
        activity.binding.switchReminder.performClick()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single()
        assertEquals(activity.getString(R.string.solmezo_permission_title),
            dialog.requireView().findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        // Cancel turns the switch off and stores key_is_sleep_reminder_open as false. The default
        // true in the check makes a missing key fail.
        dialog.requireView().findViewById<TextView>(R.id.tvCancel)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.binding.switchReminder.isChecked)
        assertFalse(ViewEffectsHelper.getBooleanSetting("key_is_sleep_reminder_open", true))

        // On the second opening, the dialog appears without touching the switch. Confirm then asks
        // the system for POST_NOTIFICATIONS.
        val second = openReminder(grantNotifications = false)
        val secondDialog = second.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single()
        secondDialog.requireView().findViewById<TextView>(R.id.tvConfirm)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(second).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
