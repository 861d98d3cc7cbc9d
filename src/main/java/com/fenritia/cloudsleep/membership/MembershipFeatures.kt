/*
 * Holds one flag per membership feature, each a nullable Boolean defaulting to null, so an unset
 * feature stays distinct from one explicitly set to false.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

@Keep
data class MembershipFeatures(
    val fullSleepReport: Boolean? = null,
    val detailedSleepRecords: Boolean? = null,
    val trendReports: Boolean? = null,
    val sleepStageChart: Boolean? = null,
    val sleepEventDetails: Boolean? = null,
    val recordingPlayback: Boolean? = null,
    val advancedMixing: Boolean? = null,
    val favoritesAndRecent: Boolean? = null,
    val allAudioLibrary: Boolean? = null,
    val customMonitoringReminder: Boolean? = null,
    val adFree: Boolean? = null,
    val iosHealthSync: Boolean? = null,
    val lifetimeHistoryReport: Boolean? = null,
    val newFeaturePriority: Boolean? = null
)
