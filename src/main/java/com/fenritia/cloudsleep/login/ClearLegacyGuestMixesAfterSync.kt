/*
 * Deletes the "__guest__" mix rows, then clears that owner's mix cache; a failure in either step
 * is only logged, so the second step still runs.
 */
package com.fenritia.cloudsleep.login

import android.util.Log

internal suspend fun LoginPresenter.clearLegacyGuestMixesAfterSync() {
    mixAudioModel.value.deleteAllByOwner("__guest__").onFailure {
        Log.e("LoginPresenter", "clear synced guest mix rows failed: ${it.message}")
    }
    mixAudioCacheModel.value.clear("__guest__").onFailure {
        Log.e("LoginPresenter", "clear synced guest mix cache failed: ${it.message}")
    }
}
