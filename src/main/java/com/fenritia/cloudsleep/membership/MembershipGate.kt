package com.fenritia.cloudsleep.membership

import android.app.Activity
import com.fenritia.cloudsleep.utils.UserSession

/**
 * The check in front of each member feature: open when the signed-in account's entitlement grants
 * the feature (asking the server once more when the stored one does not); otherwise the action
 * is refused and the membership page opens, told which feature and place sent the user.
 */
object MembershipGate {

    suspend fun verify(activity: Activity, feature: String, source: String): Boolean {
        if (MembershipManager.hasFeature(feature)) return true
        if (UserSession.isLoggedIn()) {
            runCatching { MembershipManager.refreshEntitlement() }
            if (MembershipManager.hasFeature(feature)) return true
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.startActivity(MembershipActivity.newIntent(activity, feature, source))
        }
        return false
    }

    suspend fun requireFeature(activity: Activity, feature: String, source: String): Boolean =
        verify(activity, feature, source)

    suspend fun ensureAccess(activity: Activity, feature: String, source: String): Boolean =
        verify(activity, feature, source)

    suspend fun ensureFeature(activity: Activity, feature: String, featureLabel: String): Boolean =
        verify(activity, feature, featureLabel)
}
