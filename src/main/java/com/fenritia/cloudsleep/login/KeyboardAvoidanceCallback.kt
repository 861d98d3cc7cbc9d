/*
 * Watches window-inset animations, including those dispatched to child views, and when an
 * animation ends with the soft keyboard visible it posts a KeyboardAvoidanceRunnable onto the
 * password layout's queue. Progress frames are passed through untouched, and an animation that
 * ends with the keyboard hidden triggers no work.
 */
package com.fenritia.cloudsleep.login

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/** 登录页键盘避让回调：键盘动画结束后若输入法可见，再做一次调整。 */
class KeyboardAvoidanceCallback(
    private val activity: LoginActivity
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

    /** 动画进行中不做处理，原样返回 insets。 */
    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: MutableList<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        return insets
    }

    /** 键盘动画结束时，若输入法可见，则在密码输入区域上投递调整任务。 */
    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        val rootInsets = ViewCompat.getRootWindowInsets(activity.binding.passwordLayout)
        // Null root insets, for a detached view, compare unequal to true, so nothing is posted and
        // nothing throws.
        if (
            rootInsets?.isVisible(
                WindowInsetsCompat.Type.ime()
            ) == true
        ) {
            activity.binding.passwordLayout.post(
                KeyboardAvoidanceRunnable(
                    activity
                )
            )
        }
    }
}
