/*
 * Keeps the reminder page's ReminderModel and writes wheel changes into its LiveData.
 */
package app.solmezo

import com.tellalor.mvp.BasePresenter
import com.fenritia.cloudsleep.models.SolmeZoBean

/**
 * 睡眠提醒页面Presenter
 */
class ReminderPresenter : BasePresenter<OnPermissionResultListener, ReminderModel>() {

    override fun createModel(): ReminderModel = ReminderModel()
    fun updateTime(hour: Int, minute: Int) {
        val currentData = model.reminderLiveData.value ?: SolmeZoBean()
        // copy keeps the other fields, such as selectedDays; value must be set on the main thread.
        model.reminderLiveData.value = currentData.copy(hour = hour, minute = minute)
    }

}
