/*
 * Fetches release notes for the device language and turns them into a dialog config for this
 * version. If the screen can still host it, the update notes dialog shows after a short pause. The
 * fragment manager's startup fence entry is always removed. The caller's callback then runs only
 * when no dialog was shown and the activity is still alive.
 */
package com.fenritia.cloudsleep.utils

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.fenritia.cloudsleep.dialog.AppUpdateNotesDialogFragment
import com.fenritia.cloudsleep.update.AppUpdateNotesApi
import com.fenritia.cloudsleep.update.UpdateNotesCache
import com.fenritia.cloudsleep.update.toConfig
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.UUID

internal suspend fun FragmentActivity.scheduleAppUpdateNotes(
    fragmentManager: FragmentManager,
    onResolvedWithoutDisplay: () -> Unit,
    api: AppUpdateNotesApi,
    locale: Locale?,
    versionName: String
) {
    var dialogShown = false
    try {
        // English maps to "en-US". Every other language, and a null locale, falls back to "zh-CN".
        val supportedLocale =
            if (locale?.language.equals(Locale.ENGLISH.language, ignoreCase = true)) "en-US" else "zh-CN"
        // A failing fetch yields null instead of throwing. The delay and dialog are then skipped,
        // and the callback still fires.
        val config = runCatching {
            api.getReleaseNotes(supportedLocale)
        }.getOrNull()?.toConfig(versionName)

        config?.let { delay(720L) }

        if (
            config != null &&
            !isFinishing &&
            !isDestroyed &&
            !fragmentManager.isStateSaved &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            fragmentManager.findFragmentByTag("AppUpdateNotesDialog") == null
        ) {
            val fragment = AppUpdateNotesDialogFragment()
            // The config is passed to the dialog through an in-memory token.
            val token = UUID.randomUUID().toString()
            UpdateNotesCache.configs[token] = config
            fragment.arguments = bundleOf("memory_token" to token)
            fragment.show(fragmentManager, "AppUpdateNotesDialog")
            dialogShown = true
        }
    } finally {
        startupDialogFences.remove(fragmentManager)
        // Report the outcome only when no dialog was shown.
        if (!dialogShown && !isFinishing && !isDestroyed) {
            onResolvedWithoutDisplay()
        }
    }
}
