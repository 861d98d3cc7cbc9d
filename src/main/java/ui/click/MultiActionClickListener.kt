/*
 * Toggles one day in the reminder held by a SolmeZoActivity's presenter model, after a 10 ms
 * vibration. The when has only an else branch, so every action code takes this path: target is
 * cast to SolmeZoActivity, and position is added to or removed from selectedDays. The result is
 * written back as a copy of the reminder bean, so observers of reminderLiveData see the change.
 */
package ui.click

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.models.SolmeZoBean
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity

class MultiActionClickListener(
    val position: Int,
    val action: Int,
    val target: Any?,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The action code decides how target is cast, so a mismatched target throws
        // ClassCastException. Only the reminder's day buttons (action 4) use this listener.
        when (action) {
            else -> {
                // Short haptic feedback before toggling the day
                val context = AppContextHolder.context
                // A null context or a missing service skips the vibration, but the toggle still
                // happens.
                val vibrator = context?.getSystemService("vibrator") as? Vibrator
                if (vibrator != null) {
                    // VibrationEffect exists only from API 26, so older devices use the plain
                    // duration overload.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(10L)
                    }
                }
                val presenter = (target as SolmeZoActivity).presenter
                val selectedDays = (presenter.model.reminderLiveData.value ?: SolmeZoBean())
                    .selectedDays
                    .toMutableSet()
                // With days {1, 3}, clicking position 3 gives {1} and clicking position 5 gives
                // {1, 3, 5}.
                if (selectedDays.contains(position)) {
                    selectedDays.remove(position)
                } else {
                    selectedDays.add(position)
                }
                // An empty reminder falls back to a default SolmeZoBean, so the first toggle
                // creates one.
                val bean = (presenter.model.reminderLiveData.value ?: SolmeZoBean())
                    .copy(selectedDays = selectedDays)
                presenter.model.reminderLiveData.value = bean
            }
        }
    }
}
