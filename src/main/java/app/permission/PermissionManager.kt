/*
 * Checks and requests a runtime permission through the AndroidX activity-result API from a shared,
 * lazily created instance. createLauncher must first register a launcher, wrapping the callback in
 * a PermissionResultCallback. requestPermission then stores a pending entry and a flag and starts
 * that launcher. The wrapper reports the answer and removes the entry.
 */
package app.permission

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import com.tellalor.base.BaseVBActivity
import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType
import java.lang.ref.WeakReference

class PermissionManager {
    private val storage = MMKV.defaultMMKV()
    /**
     * Keyed by permission string, so a second request for the same permission replaces the earlier
     * entry. The values are weak and can be cleared once nothing else holds the callback.
     */
    val pendingCallbacks = mutableMapOf<String, WeakReference<PermissionCallback>>()

    companion object {
        @Volatile
        @JvmField
        var instance: PermissionManager? = null

        /** The one manager, made on first use. */
        @JvmStatic
        fun getInstance(): PermissionManager =
            instance ?: synchronized(this) { instance ?: PermissionManager().also { instance = it } }

        fun hasPermission(
            context: BaseVBActivity<*, *, *>,
            permissionType: PermissionType,
        ): Boolean {
            val granted = when (permissionType) {
                PermissionType.NOTIFICATION -> {
                    // Android 13+ (API 33) 使用新的动态权限模型
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(
                            context, // 使用 Activity 上下文
                            PermissionType.NOTIFICATION.permission
                        ) == PackageManager.PERMISSION_GRANTED
                    } else {
                        // Android 13 以下版本检查通知是否全局启用
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    }
                }
            }
            return granted
        }
    }

    fun createLauncher(
        activity: BaseVBActivity<*, *, *>,
        permissionType: PermissionType,
        callback: PermissionCallback
    ): ActivityResultLauncher<String> {
        // Registration must happen before the activity reaches STARTED, typically in onCreate, or
        // the AndroidX registry throws.
        return activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            PermissionResultCallback(
                manager = this,
                permissionType = permissionType,
                activity = activity,
                callback = callback
            )
        )
    }

    fun requestPermission(
        launcher: ActivityResultLauncher<String>,
        permissionType: PermissionType,
        callback: PermissionCallback
    ) {
        if (!permissionType.isRequired) {
            // 不需要请求时直接视为已授权
            callback.onGranted()
            return
        }

        // The result goes to the callback captured by createLauncher; this one is only kept here
        // until PermissionResultCallback removes the entry.
        pendingCallbacks[permissionType.permission] = WeakReference(callback)
        storage.encode(permissionType.storageKey, true)
        launcher.launch(permissionType.permission)
    }
}
