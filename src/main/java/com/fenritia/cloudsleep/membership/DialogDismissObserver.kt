/*
 * Dismisses the given dialog when the observed lifecycle owner is destroyed, and ignores any
 * exception the dismissal throws.
 */
package com.fenritia.cloudsleep.membership

import android.app.Dialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class DialogDismissObserver(
    private val dialog: Dialog
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        runCatching { dialog.dismiss() }
    }
}
