/*
 * Exposes LoginActivity.isReferralEditable as a no-argument Boolean function, so the check is run
 * again for the held activity on each call.
 */
package com.fenritia.cloudsleep.login

/** 对 openReferralCode 中邀请码是否可编辑判断的函数引用。 */
class OpenReferralCodeEditable(
    private val activity: LoginActivity
) : () -> Boolean {
    /** 返回邀请码当前是否可编辑。 */
    override fun invoke(): Boolean {
        return LoginActivity.isReferralEditable(activity)
    }
}
