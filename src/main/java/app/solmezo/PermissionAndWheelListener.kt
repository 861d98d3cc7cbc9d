/*
 * Serves the reminder page both as permission callback, showing a toast per outcome, and as
 * listener for its two time wheels. With action 1 the selected position is the hour; with any
 * other action it is the minute. The other wheel's current position supplies the missing part
 * before ReminderPresenter.updateTime stores the pair.
 */
package app.solmezo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import app.permission.PermissionCallback
import com.fenritia.cloudsleep.databinding.ActivitySolmeZoBinding
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity
import com.zyyoona7.wheel.WheelView
import appcontext.AppContextHolder
import wheel.WheelSelectListener

class PermissionAndWheelListener(
    private val activity: SolmeZoActivity,
    private val action: Int
) : PermissionCallback, WheelSelectListener {
    override fun onGranted() {
        activity.showToast("授权成功")
    }

    /**
     * Denial and rationale show the same message pointing the user to settings; no new request is
     * made from here.
     */
    override fun onDenied() {
        activity.showToast("授权失败，请在设置中授权")
    }

    override fun onRationale() {
        activity.showToast("授权失败，请在设置中授权")
    }


    override fun onItemSelected(view: WheelView, position: Int) {
        with(activity) {
            when (action) {
                1 -> {
                    // 滚动时轻微震动反馈
                    val vibrator = AppContextHolder.instance?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    // The vibrator is null when AppContextHolder has no instance or the service is
                    // not a Vibrator, and then only the vibration is skipped.
                    if (vibrator != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            vibrator.vibrate(10L)
                        }
                    }
                    // Both casts throw ClassCastException if the activity's presenter or binding
                    // is of another type.
                    val presenter = presenter as ReminderPresenter
                    val binding = binding as ActivitySolmeZoBinding
                    // Example: the hour wheel settles on position 7 while the minute wheel shows
                    // 30, giving updateTime(7, 30); positions are passed on as values unchanged.
                    val wheelPosition = binding.minuteWheel.selectedItemPosition
                    presenter.updateTime(position, wheelPosition)
                }

                else -> {
                    // 滚动时轻微震动反馈
                    val vibrator = AppContextHolder.instance?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    if (vibrator != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            vibrator.vibrate(10L)
                        }
                    }
                    val presenter = presenter as ReminderPresenter
                    val binding = binding as ActivitySolmeZoBinding
                    val wheelPosition = binding.hourWheel.selectedItemPosition
                    presenter.updateTime(wheelPosition, position)
                }
            }
        }
    }

}
