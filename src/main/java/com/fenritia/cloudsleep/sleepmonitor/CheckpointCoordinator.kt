/*
 * Suspending service extension that only forwards to saveCheckpoint, adding no logic.
 */
package com.fenritia.cloudsleep.sleepmonitor

/**
 * 保存会话检查点。
 */
internal suspend fun SleepMonitorService.checkpointCoordinator() {
    saveCheckpoint("")
}
