/*
 * Runs the bedtime reminder screen, with hour and minute wheels, seven day buttons and an on/off
 * switch, backed by the presenter's model. initView observes the model's reminderLiveData, loads
 * the saved reminder into it and posts tasks that turn the wheels to its time. initData fills the
 * wheels and wires every listener. The observer reads dayButtons, which initData sets, so it
 * depends on initData having run before the first reminder is delivered. When confirm finds no day
 * selected, the presenter reports it through onResult.
 */
package com.fenritia.cloudsleep.solmezo

import android.graphics.Color
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.tellalor.base.BaseVBActivity
import com.fenritia.cloudsleep.databinding.ActivitySolmeZoBinding
import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType
import com.fenritia.cloudsleep.utils.CommonDialogLauncher
import com.fenritia.cloudsleep.utils.ViewEffectsHelper
import ui.click.MultiActionClickListener
import listener.SwitchCheckedChangeListener
import app.permission.PermissionManager
import app.solmezo.OnPermissionResultListener
import app.solmezo.PermissionAndWheelListener
import app.solmezo.ReminderPresenter
import app.solmezo.SolmeZoClickListener
import app.solmezo.SolmeZoSwitchAction
import app.solmezo.WheelScrollTask

/**
 * 就寝提醒界面
 * 提供时间设置、星期选择和开关控制功能
 */
class SolmeZoActivity : BaseVBActivity<ActivitySolmeZoBinding, OnPermissionResultListener, ReminderPresenter>(),
    OnPermissionResultListener {
    /**
     * Created in initData, so using it before then throws UninitializedPropertyAccessException.
     */
    lateinit var permissionLauncher: ActivityResultLauncher<String>

    // 权限回调
    val permissionResultCallback = PermissionAndWheelListener(this, 0)

    /**
     * A button's index here is also the index passed to its MultiActionClickListener and the value
     * checked in selectedDays.
     */
    lateinit var dayButtons: List<TextView>

    /**
     * Mirrors the stored switch setting. It stays false until a non-null reminder arrives.
     */
    var isEnabled = false

    override val bindingInflater: (LayoutInflater) -> ActivitySolmeZoBinding =
        ActivitySolmeZoBinding::inflate

    override fun initView() {

        // A null reminder leaves isEnabled and the day selection unchanged. A day is selected when
        // the reminder's selectedDays holds that button's index (0 Monday .. 6 Sunday); the switch
        // shows the stored on/off setting.
        presenter.model.reminderLiveData.observe(this) { reminderBean ->
            if (reminderBean != null) {
                // The on/off flag comes from MMKV, not from reminderBean, and reads as off when it
                // was never saved.
                isEnabled = ViewEffectsHelper.defaultMMKV.decodeBool("key_is_sleep_reminder_open", false)
                // CompoundButton reports programmatic changes too, so when the state differs this
                // also fires the listener set in initData.
                binding.switchReminder.isChecked = isEnabled
                dayButtons.forEachIndexed { index, textView ->
                    textView.isSelected = reminderBean.selectedDays.contains(index)
                }
            }
        }
        // The same loaded reminder feeds the observer and both wheel tasks, so the days and the
        // wheels start from one value.
        val reminderBean = presenter.model.loadReminder()
        presenter.model.reminderLiveData.value = reminderBean
        // The wheels get their items in initData; once laid out they turn to the saved time.
        binding.hourWheel.post(WheelScrollTask(this, reminderBean, 0))
        binding.minuteWheel.post(WheelScrollTask(this, reminderBean, 1))
    }

    override fun initData() {
        // 初始化小时滚轮
        binding.hourWheel.apply {
            visibleItems = 5
            // The labels are two digits and start at 0, so a position equals its hour: position 7
            // shows "07".
            val hours = (0..23).map { String.format("%02d", it) }
            setData(hours)
            setSelectedTextColor(Color.WHITE)
            setNormalTextColor(Color.GRAY)
            setCyclic(true)
            setCurved(true)
            // The kind argument tells this hour-wheel listener (1) apart from the minute wheel's
            // (2) and the permission callback (0).
            setOnItemPositionChangedListener(PermissionAndWheelListener(this@SolmeZoActivity, 1))
        }

        // 初始化分钟滚轮
        binding.minuteWheel.apply {
            visibleItems = 5
            val minutes = (0..59).map { String.format("%02d", it) }
            setData(minutes)
            setSelectedTextColor(Color.WHITE)
            setNormalTextColor(Color.GRAY)
            setCyclic(true)
            setCurved(true)
            setOnItemPositionChangedListener(PermissionAndWheelListener(this@SolmeZoActivity, 2))
        }

        // 初始化星期按钮
        dayButtons = listOf(
            binding.btnMonday, binding.btnTuesday, binding.btnWednesday, binding.btnThursday,
            binding.btnFriday, binding.btnSaturday, binding.btnSunday
        )

        // Each button passes its own index together with the action code 4, so a tap is tied to
        // that day.
        dayButtons.forEachIndexed { index, textView ->
            textView.setOnClickListener(MultiActionClickListener(index, 4, this))
        }

        // 设置按钮点击监听
        binding.btnBack.setOnClickListener(SolmeZoClickListener(this,0))

        //设置开关监听
        binding.switchReminder.setOnCheckedChangeListener(SwitchCheckedChangeListener(this,2))
        // SolmeZoClickListener kind 0 serves the back button and kind 1 the confirm button.
        binding.btnConfirm.setOnClickListener(SolmeZoClickListener(this,1))
        // Requests the notification permission, and results go to permissionResultCallback.
        permissionLauncher = PermissionManager.getInstance().createLauncher(
            this,
            PermissionType.NOTIFICATION,
            permissionResultCallback
        )
        val permissionManager = PermissionManager.getInstance()
        // The dialog appears only when the permission is marked required and not granted, so it
        // shows again each time initData runs without the permission. Its two actions are
        // SolmeZoSwitchAction kinds 0 and 1.
        if (PermissionType.NOTIFICATION.isRequired &&
            !PermissionManager.hasPermission(this, PermissionType.NOTIFICATION)) {
            CommonDialogLauncher.showDialog(
                supportFragmentManager,
                getString(2131886378),
                getString(2131886350),
                getString(2131886349),
                SolmeZoSwitchAction(this,0),
                SolmeZoSwitchAction(this,1))
        }
    }

    fun showSelectDayError() {
        showToast("请至少选择一天")
    }

    /** Told by the presenter when confirm finds no day selected. */
    override fun onResult() = showSelectDayError()

    override fun createPresenter(): ReminderPresenter {
        return ReminderPresenter()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
