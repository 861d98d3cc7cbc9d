/*
 * Forwards its three arguments unchanged to removeClipAndTombstone and returns its result.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

suspend fun SleepMonitorDao_Impl.removeClipWithTombstone(
    eventId: String,
    operation: PendingUpload,
    updatedAt: Long
) = removeClipAndTombstone(eventId, operation, updatedAt)
