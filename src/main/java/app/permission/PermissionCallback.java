/*
 * Callback contract reporting a permission request's outcome: granted, denied, or rationale
 * needed.
 */
package app.permission;

public interface PermissionCallback {
    void onGranted();

    void onDenied();

    void onRationale();
}
