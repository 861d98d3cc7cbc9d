/*
 * Handles the reminder page's buttons: action 0 just closes the page, and any other action saves
 * the reminder. Saving reads the bean from the model's LiveData. With the switch on, it replaces
 * the weekly alarms with one exact alarm per selected weekday. It then writes the bean as JSON
 * under the key ReminderModel.loadReminder reads.
 */
package app.solmezo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.gson.Gson
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity
import com.fenritia.cloudsleep.solmezo.SolmeZoReceiver
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import appcontext.AppContextHolder
import java.util.Calendar

class SolmeZoClickListener(
    private val activity: SolmeZoActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        with(activity) {
            when (action) {
                0 -> {
                    finish()
                }

                else -> {
                    // Both casts throw ClassCastException if the activity uses another presenter
                    // or model type.
                    val presenter = presenter as ReminderPresenter
                    val model = presenter.model as ReminderModel
                    // 获取当前设置的提醒数据
                    val reminderData = model.reminderLiveData.value
                    // With no bean in the LiveData nothing is scheduled, cancelled or saved.
                    if (reminderData != null) {
                        // 检查提醒开关是否开启
                        val isReminderOpen = ViewEffectsHelper.defaultMMKV.decodeBool("key_is_sleep_reminder_open", false)
                        // When the switch is off, the weekly alarms are cancelled and nothing is
                        // scheduled or saved; the toast and finish below still run.
                        if (isReminderOpen) {
                            // 检查是否选择了天数
                            if (!reminderData.hasSelectedDays()) {
                                // With the switch on and no day selected, no alarms are set and
                                // the view is notified instead; the page stays open.
                                presenter.view?.onResult()
                                return
                            } else {
                                val appContext = AppContextHolder.instance!!
                                val hour = reminderData.hour
                                val minute = reminderData.minute
                                // Indices run from 0 for Monday to 6 for Sunday through
                                // AlarmScheduler.weekDays. getOrNull drops other indices and
                                // distinct removes repeats, so {0, 4, 9} gives MONDAY and FRIDAY.
                                val dayIndices = reminderData.selectedDays.toList()
                                val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                // All seven weekday alarms are cleared first, so days no longer
                                // selected lose their alarm.
                                AlarmScheduler.cancelAlarms(appContext)
                                // 将选中的序号映射为 Calendar 的星期值
                                val daysOfWeek = dayIndices
                                    .mapNotNull { AlarmScheduler.weekDays.getOrNull(it) }
                                    .distinct()
                                for (dayOfWeek in daysOfWeek) {
                                    val calendar = Calendar.getInstance()
                                    calendar.timeInMillis = System.currentTimeMillis()
                                    // Setting DAY_OF_WEEK moves within the current calendar week,
                                    // which can land before now; the check below then pushes it a
                                    // week on. Example: on Wednesday at 22:00, a Wednesday
                                    // reminder at 21:30 is already past and becomes next Wednesday
                                    // 21:30, while one at 22:30 stays tonight.
                                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
                                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                                    calendar.set(Calendar.MINUTE, minute)
                                    calendar.set(Calendar.SECOND, 0)
                                    calendar.set(Calendar.MILLISECOND, 0)
                                    // 时间已过则顺延到下一周
                                    if (calendar.before(Calendar.getInstance())) {
                                        calendar.add(Calendar.WEEK_OF_YEAR, 1)
                                    }
                                    val intent = Intent(appContext, SolmeZoReceiver::class.java)
                                    intent.putExtra("dayOfWeek", dayOfWeek)
                                    intent.putExtra("hour", hour)
                                    intent.putExtra("minute", minute)
                                    // The request code is the Calendar day value, matching
                                    // AlarmScheduler.cancelAlarms; FLAG_UPDATE_CURRENT replaces
                                    // the extras of an existing intent for that day.
                                    val pendingIntent = PendingIntent.getBroadcast(
                                        appContext,
                                        dayOfWeek,
                                        intent,
                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                    )
                                    // RTC_WAKEUP uses wall-clock time and wakes the device. The
                                    // alarm fires once, and this code does not repeat it weekly.
                                    alarmManager.setExactAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        calendar.timeInMillis,
                                        pendingIntent
                                    )
                                }
                                val json = Gson().toJson(reminderData)
                                ViewEffectsHelper.defaultMMKV.encode("sleep_reminder_settings", json)
                                // Assigning the same object again still notifies LiveData
                                // observers.
                                model.reminderLiveData.value = reminderData
                            }
                        } else {
                            AlarmScheduler.cancelAlarms(AppContextHolder.instance!!)
                        }
                    }
                    // Reached for every non-zero action, including when the data is null or the
                    // switch is off, but not when no day is selected.
                    showToast("设置成功")
                    finish()
                }
            }
        }

    }
}
