package com.fenritia.cloudsleep.view

import android.app.Activity
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.Window
import androidx.annotation.RequiresApi

/**
 * Keeps the system bars of an edge-to-edge screen transparent from API 29 on: the system draws no
 * contrast scrim behind the status and navigation bars, so the screen's own background shows
 * through them. The screens set the transparent bar colours and the icon appearance themselves.
 */
@RequiresApi(Build.VERSION_CODES.Q)
object StatusBarStyler {

    @JvmStatic
    fun applyWindowStyle(window: Window) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }

    /** The same for the window of the activity that [view] lives in; nothing when it has none. */
    @JvmStatic
    fun applyWindowStyle(view: View) {
        var context = view.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        (context as? Activity)?.window?.let { applyWindowStyle(it) }
    }
}
