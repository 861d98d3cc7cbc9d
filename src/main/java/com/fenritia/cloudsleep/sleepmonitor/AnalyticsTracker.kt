package com.fenritia.cloudsleep.sleepmonitor

import android.content.Context
import android.util.Log

/** The sleep screens' events (written to the log: analytics is not part of this build). */
object AnalyticsTracker {
    fun track(context: Context, event: String, sessionId: String, details: Map<String, Any?>) {
        Log.i("SleepAnalytics", "$event session=$sessionId $details (${context.packageName})")
    }
}
