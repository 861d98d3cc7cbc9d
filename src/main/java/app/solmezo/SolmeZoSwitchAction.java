/*
 * Function0 bound to a SolmeZoActivity and a type code that picks the action. Type 0 asks
 * PermissionManager for the notification permission through the activity's launcher and result
 * callback. Every other type unchecks the activity's reminder switch.
 */
package app.solmezo;

import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import app.permission.PermissionManager;

import com.fenritia.cloudsleep.databinding.ActivitySolmeZoBinding;
import com.fenritia.cloudsleep.solmezo.SolmeZoActivity;
import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SolmeZoSwitchAction implements Function0<Unit> {

    public final int type;

    public final SolmeZoActivity activity;

    public SolmeZoSwitchAction(SolmeZoActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        switch (type) {
            // Arrow cases do not fall through, so type 0 never unchecks the switch. Below API 33
            // it does nothing at all.
            case 0 -> {
                // the notification permission is only requested at runtime from API 33
                if (Build.VERSION.SDK_INT >= 33) {
                    ActivityResultLauncher permissionLauncher = this.activity.permissionLauncher;
                    // With no launcher on the activity, nothing is requested and no callback
                    // fires.
                    if (permissionLauncher != null) {
                        PermissionManager.Companion.getInstance().requestPermission(permissionLauncher, PermissionType.NOTIFICATION, this.activity.getPermissionResultCallback());
                    }
                }
            }
            // Covers every value other than 0, negatives included.
            default -> {
                ((ActivitySolmeZoBinding) this.activity.binding).switchReminder.setChecked(false);
            }
        }
        // Every branch returns Unit.
        return unit;
    }
}
