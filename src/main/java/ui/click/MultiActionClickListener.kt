package ui.click

import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import androidx.navigation.Navigation
import appcontext.AppContextHolder
import com.fenritia.cloudsleep.main.sounds.SoundsFragment
import com.fenritia.cloudsleep.models.SolmeZoBean
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity
import com.fenritia.cloudsleep.view.CustomBottomNavView

class MultiActionClickListener(
    val position: Int,
    val action: Int,
    val target: Any?,
) : View.OnClickListener {

    /**
     * Shortcut for action 1, which navigates with the bundle as target.
     */
    constructor(position: Int, args: Bundle?) : this(position, 1, args)

    override fun onClick(view: View?) {
        // The action code decides how target is cast, so a mismatched target throws
        // ClassCastException.
        when (action) {
            0 -> {
                val optionList = target as OptionList
                val picker = optionList.picker
                // Picking the already selected option only closes the dialog.
                if (position != optionList.selectedIndex) {
                    OptionPicker.selectOption(picker, optionList.options[position])
                }
                picker.dialog.dismiss()
            }
            1 -> Navigation.b(position, target as Bundle?, view)
            2 -> (target as SoundsFragment).binding.viewPager.currentItem = position
            3 -> CustomBottomNavView.onTabClick(target as CustomBottomNavView, position)
            else -> {
                // Short haptic feedback before toggling the day
                val context = AppContextHolder.context
                // If the service is missing, vibration is skipped but the day still toggles.
                val vibrator = context?.getSystemService("vibrator") as? Vibrator
                if (vibrator != null) {
                    // Devices below API 26 get a plain 10 ms vibration.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(com.google.android.exoplayer2.b_2.j())
                    } else {
                        vibrator.vibrate(10L)
                    }
                }
                val presenter = (target as SolmeZoActivity).presenter()
                // A reminder that is not yet set starts from a default bean.
                val selectedDays = (presenter.model().reminder.value ?: SolmeZoBean())
                    .selectedDays
                    .toMutableSet()
                if (selectedDays.contains(position)) {
                    selectedDays.remove(position)
                } else {
                    selectedDays.add(position)
                }
                // Assigns a new copied bean so observers of the value see the change.
                val bean = (presenter.model().reminder.value ?: SolmeZoBean())
                    .copy(selectedDays = selectedDays)
                presenter.model().reminder.value = bean
            }
        }
    }
}
