package com.fenritia.cloudsleep.login

import android.app.Activity
import app.archive.LinkOpener
import java.lang.ref.WeakReference

/**
 * The sign-in agreement's side of the login screen: its two documents, and the action that waited
 * for the agreement (sending a code, signing in, WeChat) once the user confirms it.
 */
class LoginViewModel(activity: Activity) {

    private val activity = WeakReference(activity)

    /** The action to run once the agreement is confirmed. */
    var pendingAction: (() -> Unit)? = null

    /** Marks the agreement accepted on the screen. */
    var onAgreementConfirmed: (() -> Unit)? = null

    fun openUserAgreement() {
        activity.get()?.let { LinkOpener.open(it, USER_AGREEMENT_URL) }
    }

    fun openPrivacyPolicy() {
        activity.get()?.let { LinkOpener.open(it, PRIVACY_POLICY_URL) }
    }

    fun confirmAgreementAndContinue() {
        onAgreementConfirmed?.invoke()
        val action = pendingAction
        pendingAction = null
        action?.invoke()
    }

    companion object {
        const val USER_AGREEMENT_URL = "https://cdn.example/CloudSounds/NetPricacy/CloudSleepUserAgreement.html"
        const val PRIVACY_POLICY_URL = "https://cdn.example/CloudSounds/NetPricacy/CloudSleepPrivacy.html"
    }
}
