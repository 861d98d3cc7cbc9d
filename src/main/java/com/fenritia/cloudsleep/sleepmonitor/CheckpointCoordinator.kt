package com.fenritia.cloudsleep.sleepmonitor

/**
 * 保存会话检查点。
 */
private suspend fun SleepMonitorService.checkpointCoordinator() {
    saveCheckpoint("")
}
