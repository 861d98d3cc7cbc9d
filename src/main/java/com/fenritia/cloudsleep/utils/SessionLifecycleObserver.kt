package com.fenritia.cloudsleep.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.session.UserSessionManager

/**
 * 应用生命周期观察者
 */
internal class SessionLifecycleObserver : DefaultLifecycleObserver {
    /**
     * Runs every time the owner starts, not only the first time; a signed-in session is
     * initialised (once per token) when the app opens.
     */
    override fun onStart(owner: LifecycleOwner) {
        SessionManager.onAppForeground()
        UserSessionManager.initSessionOnAppOpen("app_open")
    }
}
