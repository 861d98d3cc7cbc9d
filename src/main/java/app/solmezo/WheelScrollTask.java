/*
 * Runnable that scrolls one wheel of a SolmeZoActivity to a time held in a SolmeZoBean. Type 0
 * moves the hour wheel to getHour, and any other type moves the minute wheel to getMinute.
 */
package app.solmezo;

import com.fenritia.cloudsleep.databinding.ActivitySolmeZoBinding;
import com.fenritia.cloudsleep.models.SolmeZoBean;
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity;
import com.zyyoona7.wheel.WheelView;

public final class WheelScrollTask implements Runnable {

    public final int type;

    public final SolmeZoActivity activity;
    /**
     * Kept as a reference and read only when run executes, so changes made to the bean after
     * construction are the values that get used.
     */
    public final SolmeZoBean reminderBean;

    public WheelScrollTask(SolmeZoActivity activity, SolmeZoBean bean, int type) {
        this.type = type;
        this.activity = activity;
        this.reminderBean = bean;
    }
    @Override
    public final void run() {
        SolmeZoBean reminderBean = this.reminderBean;

        // Only 0 selects the hour wheel; 1, negatives and every other value fall to the minute
        // wheel.
        switch (type) {
            case 0:
                // move the hour wheel to the saved hour
                WheelView hourWheel = ((ActivitySolmeZoBinding) activity.binding).hourWheel;
                hourWheel.smoothScrollTo(reminderBean.getHour(), 250);
                break;

            default:
                // move the minute wheel to the saved minute
                WheelView minuteWheel = ((ActivitySolmeZoBinding) activity.binding).minuteWheel;
                minuteWheel.smoothScrollTo(reminderBean.getMinute(), 250);
                break;
        }

    }
}
