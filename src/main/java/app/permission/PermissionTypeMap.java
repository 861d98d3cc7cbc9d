/*
 * Builds, at class load, an array indexed by PermissionType ordinal, mapping NOTIFICATION to 1 and
 * other types to 0.
 */
package app.permission;

import com.fenritia.cloudsleep.utils.permissionmanager.PermissionType;

public abstract class PermissionTypeMap {
    // Maps PermissionType ordinals to switch case indices
    public static final int[] PERMISSION_TYPE_SWITCH_MAP;

    static {
        int[] map = new int[PermissionType.values().length];
        try {
            // If NOTIFICATION is absent at runtime, the error is swallowed and every entry stays
            // 0.
            map[PermissionType.NOTIFICATION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        PERMISSION_TYPE_SWITCH_MAP = map;
    }
}
