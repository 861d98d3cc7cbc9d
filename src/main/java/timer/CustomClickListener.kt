package timer

import android.app.Activity
import android.content.Intent
import android.view.View
import com.fenritia.cloudsleep.counterdown.CustomCounterDownActivity

/**
 * The custom countdown screen's buttons ([activity] that screen): 0 back and 2 cancel close it with
 * no result; 1 start returns the wheels' total, hours * 60 + minutes, as "total_minutes".
 */
class CustomClickListener(val activity: CustomCounterDownActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                val hours = activity.binding.customHourWheel.selectedItemPosition
                val minutes = activity.binding.customMinuteWheel.selectedItemPosition
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("total_minutes", hours * 60 + minutes))
                activity.finish()
            }
            else -> activity.finish()
        }
    }
}
