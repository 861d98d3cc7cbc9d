package com.fenritia.cloudsleep.login

import android.graphics.Rect

/** Scrolls the login form so that the code input stays above the keyboard. */
internal class KeyboardAvoidanceRunnable(private val activity: LoginActivity) : Runnable {
    override fun run() {
        val target = activity.binding.passwordLayout
        target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), false)
    }
}
