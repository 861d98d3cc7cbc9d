/*
 * Created enabled, it takes every back press or back gesture while registered and routes it to
 * LoginActivity.goBack instead of the dispatcher's fallback behaviour.
 */
package com.fenritia.cloudsleep.login

import androidx.activity.OnBackPressedCallback

/** 登录页的返回键/手势回调。 */
class LoginBackPressedCallback(
    private val activity: LoginActivity,
) : OnBackPressedCallback(true) {

    /** 处理返回操作，交给登录页执行返回逻辑。 */
    override fun handleOnBackPressed() {
        activity.goBack()
    }
}
