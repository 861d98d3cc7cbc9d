package com.fenritia.cloudsleep.main

import android.widget.TextView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.membership.MembershipEntitlement
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.referral.ReferralSheet
import kotlinx.coroutines.flow.FlowCollector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the membership entitlement into [label] as a renewal line. [mode] 1 is the referral share
 * sheet's line, written while that sheet ([target]) is open.
 */
class RenewalCollector(private val mode: Int, private val target: Any, private val label: TextView) :
    FlowCollector<MembershipEntitlement> {

    override suspend fun emit(value: MembershipEntitlement) {
        if (mode == 1 && !(target as ReferralSheet).isShowing) return
        val context = label.context
        label.text = when {
            value.tier == "lifetime" || value.isLifetime -> context.getString(R.string.referral_renewal_lifetime)
            MembershipManager.isEntitlementValid(value) -> context.getString(R.string.referral_renewal_until,
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(value.expiresAt ?: 0L)))
            else -> context.getString(R.string.referral_renewal_free)
        }
    }
}
