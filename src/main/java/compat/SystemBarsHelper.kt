package compat

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi

/** System bar settings for windows that draw edge to edge. */
object SystemBarsHelper {

    /** Lets [window]'s content extend into a display cutout on the short edges (API 28 on). */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.P)
    fun configureCutout(window: Window) {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}
