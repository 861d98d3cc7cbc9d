/*
 * Marks the local user record for resolvedUserId as data-synced; a failure is only logged.
 */
package com.fenritia.cloudsleep.login

import android.util.Log

internal suspend fun LoginPresenter.updateLocalDataSynced(resolvedUserId: String) {
    userInfoModel.value.updateDataSynced(resolvedUserId, isDataSynced = true).onFailure {
        Log.e("LoginPresenter", "update local dataSynced failed: ${it.message}")
    }
}
