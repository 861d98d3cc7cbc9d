package com.fenritia.cloudsleep.utils.permissionmanager

import android.Manifest
import android.os.Build

/**
 * The runtime permissions the app asks for: the permission string, whether this Android version
 * needs it asked at run time, and the settings key that records that it was asked.
 */
enum class PermissionType(val permission: String, val storageKey: String) {
    NOTIFICATION(Manifest.permission.POST_NOTIFICATIONS, "key_is_request_notification_permission");

    /** Notification permission is a runtime permission from Android 13 (API 33) on. */
    val isRequired: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
