/*
 * Waits one second, then shows the review prompt dialog unless the activity or its owner can no
 * longer host it or the prompt is already showing. Confirming opens the app store review entry,
 * and cancelling adds no extra action.
 */
package com.fenritia.cloudsleep.utils

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.dialog.CommonDialog
import kotlinx.coroutines.delay

internal suspend fun FragmentActivity.showAppReviewPromptAfterDelay(owner: LifecycleOwner) {
    delay(1000L)
    // These checks run after the delay because the activity may have finished or saved its state
    // in the meantime. Showing a fragment after state is saved throws, and the tag lookup keeps a
    // second prompt from stacking.
    if (
        isFinishing ||
        isDestroyed ||
        !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
        supportFragmentManager.isStateSaved ||
        supportFragmentManager.findFragmentByTag("AppReviewPromptDialog") != null
    ) {
        return
    }

    val fm = supportFragmentManager
    val title = getString(R.string.app_review_prompt_title)
    val message = getString(R.string.app_review_prompt_message)
    val confirmText = getString(R.string.app_review_prompt_confirm)
    val cancelText = getString(R.string.app_review_prompt_cancel)
    val config = CommonDialog.DialogConfig(
        message,
        confirmText,
        cancelText,
        title,
        false,
        CommonDialog.DialogPosition.CENTER
    )
    val dialog = CommonDialog()
    dialog.arguments = Bundle().apply { putSerializable("arg_config", config) }
    dialog.onConfirm = { openAppStoreReviewEntry() }
    dialog.onCancel = null
    dialog.show(fm, "AppReviewPromptDialog")
}
