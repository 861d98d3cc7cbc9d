/*
 * Shows the membership gate for the trend reports feature, tagged with the trend tab label,
 * without checking membership itself first.
 */
package com.fenritia.cloudsleep.sleepreport

import com.fenritia.cloudsleep.membership.MembershipGate

internal class ShowTrendTabGate(private val fragment: SleepReportFragment) {

    suspend fun run() {
        val activity = fragment.requireActivity()
        MembershipGate.ensureFeature(
            activity = activity,
            feature = "trendReports",
            featureLabel = "sleep_report_trend_tab"
        )
    }
}
