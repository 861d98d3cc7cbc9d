/*
 * Opens a calendar dialog for picking a report day, but only for members with the detailed sleep
 * records feature; otherwise it hands off to the membership gate and stops.
 */
package com.fenritia.cloudsleep.sleepreport

import com.fenritia.cloudsleep.membership.MembershipGate
import com.fenritia.cloudsleep.membership.MembershipManager

internal class OpenCalendarAction(private val fragment: SleepReportFragment) {

    suspend fun run() {
        if (!MembershipManager.hasFeature("detailedSleepRecords")) {
            MembershipGate.ensureFeature(
                activity = fragment.requireActivity(),
                feature = "detailedSleepRecords",
                featureLabel = "sleep_report_calendar"
            )
            return
        }

        // Switches to the day period, rebuilding the content, only when another period is showing.
        if (fragment.period != SleepReportFragment.Period.DAY) {
            fragment.period = SleepReportFragment.Period.DAY
            fragment.refreshContent()
        }
        val dailyDays = SleepReportFragment.loadDailyMap(fragment)
        // Loading the daily map suspends, so the fragment can be detached meanwhile, and
        // requireContext would then throw.
        if (!fragment.isAdded) {
            return
        }

        CalendarDialog(
            context = fragment.requireContext(),
            initialDate = fragment.calendar.timeInMillis,
            dailyDays = dailyDays,
            onDateSelected = CalendarSelectionListener(fragment)
        ).show()
    }
}
