/*
 * Turns the boolean result of a permission request into exactly one of onGranted, onRationale or
 * onDenied, then drops the manager's pending entry for that permission whatever the outcome.
 */
package app.permission

import androidx.activity.result.ActivityResultCallback
import androidx.core.app.ActivityCompat
import com.tellalor.base.BaseVBActivity
import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType

class PermissionResultCallback(
    private val manager: PermissionManager,
    private val permissionType: PermissionType,
    private val activity: BaseVBActivity<*, *, *>,
    private val callback: PermissionCallback
) : ActivityResultCallback<Boolean> {

    override fun onActivityResult(result: Boolean) {

        when {
            result -> callback.onGranted()
            // A refusal is a rationale case only for required types when the system still allows
            // explaining and asking again; otherwise it is reported as denied.
            permissionType.isRequired &&
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        permissionType.permission
                    ) -> {
                callback.onRationale()
            }

            else -> callback.onDenied()
        }
        manager.pendingCallbacks.remove(permissionType.permission)
    }
}
