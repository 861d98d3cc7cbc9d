/*
 * Routes each back press to the activity's handleBack while this callback is enabled; it starts
 * enabled.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import androidx.activity.OnBackPressedCallback

internal class BackHandlingCallback(private val activity: MixSquareDetailActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.handleBack()
    }
}
