/*
 * Saves or updates the user info through userInfoModel; a failure is logged and not rethrown.
 */
package com.fenritia.cloudsleep.login

import android.util.Log

import com.fenritia.cloudsleep.profile.UserInfo

internal suspend fun LoginPresenter.persistUserInfo(userInfo: UserInfo) {
    userInfoModel.value.saveOrUpdate(userInfo).onFailure {
        Log.e("LoginPresenter", "save user-info failed: ${it.message}")
    }
}
