/*
 * Callback interface with a single no-argument onResult method; it also extends Marker.
 */
package app.solmezo;

import com.tellalor.mvp.Marker;

public interface OnPermissionResultListener extends Marker{
    void onResult();
}
