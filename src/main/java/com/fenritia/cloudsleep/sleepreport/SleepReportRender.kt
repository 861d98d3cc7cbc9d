/*
 * Loads the sleep report for a chosen period and renders it in the fragment. For DAY it reads
 * local sessions and a backend bundle, refreshes the month and year report caches, then shows
 * either the sessions or an empty state. For MONTH and YEAR it fetches one report, caches it and
 * shows it. Every write to fragment state first checks that generation still equals
 * currentGeneration, so a superseded request changes nothing.
 */
package com.fenritia.cloudsleep.sleepreport

import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.launch
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Callers must pass a non-null monthKey for DAY and MONTH, since both paths dereference it with
 * !!.
 */
internal suspend fun SleepReportFragment.renderPeriod(period: SleepReportFragment.Period, from: Calendar, until: Calendar, monthKey: String?, yearKey: String, generation: Int, userId: String) {
    if (period == SleepReportFragment.Period.DAY) {
        // runCatching wraps only the local query; exceptions from fetchBundle and fetchReport
        // propagate to the caller.
        val sessionsResult = runCatching {
            val dao = database.sleepDao()
            // 起点不早于今天零点往前 119 天
            val floor = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                add(Calendar.DAY_OF_MONTH, -119)
            }.timeInMillis
            // If from is 200 days back, the query starts at the floor instead; a later from is
            // used unchanged.
            val start = if (from.timeInMillis < floor) floor else from.timeInMillis
            dao.sessionsInRange(start, until.timeInMillis, userId)
        }
        val bundle = api.fetchBundle(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(from.time))
        sessionsResult.onSuccess { localSessions ->
            val monthPayload = api.fetchReport(api.url("/api/sleep/reports/month"), "month", monthKey!!)
            val yearPayload = api.fetchReport(api.url("/api/sleep/reports/year"), "year", yearKey.toInt().toString())
            // The caches are written only if the database user is still userId, so an account
            // switch mid-request does not store another user's reports.
            if (generation == currentGeneration && database.currentUserId() == userId) { monthCacheKey = "$userId:$monthKey"; monthReport = monthPayload; yearCacheKey = "$userId:$yearKey"; yearReport = yearPayload }
            if (generation == currentGeneration && isAdded) {
                val excludedIds = bundle.excludedIds
                val liveSessions = localSessions.filterNot { it.sessionId in excludedIds }
                // 本地库有数据就用它 (去掉后端排除的), 否则回落后端的 fallback 列表。
                summary=bundle.summary; trend=bundle.trend; average=bundle.average; best=bundle.best; worst=bundle.worst
                val sessions = if (localSessions.isEmpty()) bundle.fallbackSessions else liveSessions
                if (sessions.isEmpty()) {
                    clearContent()
                    // 12% of the screen height in dp, clamped to 72..116; an 800 dp screen gives
                    // 96.
                    val emptyHeight = (resources.displayMetrics.heightPixels / resources.displayMetrics.density * 0.12f).roundToInt().coerceIn(72, 116)
                    content.addView(emptyStateFactory.build(emptyStateFactory.message(getString(R.string.sleep_report_no_recent_data_title),getString(R.string.sleep_report_no_recent_data_message)),false,emptyHeight), com.fenritia.cloudsleep.sleepmonitor.EmptyStateFactory.layoutParams(contentLayout()))
                } else {
                    val mySessions=sessions.sortedBy { it.startTime }
                    val selectedIndex=mySessions.indexOfFirst { it.sessionId==selectedSessionId }
                    // Moves the selected session to the front, so for [a,b,c] with c selected this
                    // gives [c,a,b]; an index of 0 or -1 keeps sorted order.
                    val myOrderedSessions=if(selectedIndex>0) listOf(mySessions[selectedIndex])+mySessions.filterIndexed{index,_->index!=selectedIndex} else mySessions
                    viewLifecycleOwner.lifecycleScope.launch { renderDay(myOrderedSessions,this@renderPeriod,generation) }
                }
            }
        }
        // A null or blank error message falls back to the generic request-failed string.
        sessionsResult.onFailure { if(generation==currentGeneration&&isAdded)showError(it.message?.takeIf{m->m.isNotBlank()}?:getString(R.string.app_state_request_failed)) }
        return
    }
    val payload = when (period) {
        SleepReportFragment.Period.MONTH -> api.fetchReport(api.url("/api/sleep/reports/month"), "month", monthKey!!)
        SleepReportFragment.Period.YEAR -> api.fetchReport(api.url("/api/sleep/reports/year"), "year", from.get(Calendar.YEAR).toString())
        SleepReportFragment.Period.DAY -> null
    }
    if(generation==currentGeneration&& database.currentUserId()==userId){ if(period==SleepReportFragment.Period.MONTH){monthCacheKey="$userId:$monthKey"; monthReport=payload} else if(period==SleepReportFragment.Period.YEAR){yearCacheKey="$userId:$yearKey"; yearReport=payload} }
    // The isAdded check keeps a detached fragment from touching its views.
    if(generation==currentGeneration&&isAdded) showReport(payload)
}
