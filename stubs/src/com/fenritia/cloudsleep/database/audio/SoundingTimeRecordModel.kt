/*
 * BRANCH SCAFFOLD (branch "play" only; not a stand-in, not for main). The real class is in src/main/java and
 * waits for the work of other branches (main screen, database); until then the playback code needs these members
 * to build and run its tests. Delete this file when those branches are merged.
 * Keeps the listening total in memory.
 */
package com.fenritia.cloudsleep.database.audio

class SoundingTimeRecordModel {
    fun initDatabase() {
    }

    suspend fun getTotalSoundingTime(): Long = total

    suspend fun saveOrUpdateTotalSoundingTime(duration: Long): Result<Any?> {
        total += duration
        return Result.success(total)
    }

    private companion object {
        @Volatile
        var total = 0L
    }
}
