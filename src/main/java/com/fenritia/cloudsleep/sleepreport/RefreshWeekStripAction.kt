package com.fenritia.cloudsleep.sleepreport

internal class RefreshWeekStripAction(
    private val fragment: SleepReportFragment,
    private val expectedGeneration: Int
) {

    suspend fun run() {
        // expectedGeneration must still equal fragment.generation after this load, or the result
        // is dropped.
        val dailyDays = SleepReportFragment.loadDailyMap(fragment)
        // Drop results that belong to an older refresh or another period.
        if (!fragment.isAdded || fragment.period != SleepReportFragment.Period.DAY || expectedGeneration != fragment.generation) {
            return
        }
        fragment.showWeekStrip(dailyDays)
    }
}
