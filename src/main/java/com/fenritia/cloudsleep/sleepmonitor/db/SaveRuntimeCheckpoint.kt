/*
 * Passes the session, checkpoint and three entity lists unchanged to writeRuntimeCheckpoint and
 * returns whatever it returns.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

suspend fun SleepMonitorDao_Impl.saveRuntimeCheckpoint(
    session: SleepSession,
    checkpoint: RuntimeCheckpointEntity,
    motionEpochs: List<MotionEpochEntity>,
    interactions: List<DeviceInteractionEntity>,
    skips: List<AudioClipSkipEntity>
) = writeRuntimeCheckpoint(session, checkpoint, motionEpochs, interactions, skips)
