package listener

import android.widget.CompoundButton
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

/**
 * Checked-change listener whose [kind] picks the switch it serves: 2 is the bedtime reminder's
 * on/off switch ([target] the SolmeZoActivity), which stores the choice that the reminder's
 * confirm and the settings row read.
 */
class SwitchCheckedChangeListener(val target: Any, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            2 -> ViewEffectsHelper.defaultMMKV.encode("key_is_sleep_reminder_open", isChecked)
        }
    }
}
