/*
 * Defines the Room database for the sleep monitor and a concrete subclass that supplies the DAO,
 * the schema statements and the table list that Room uses. getInstance builds one shared instance
 * under a lock and keeps it for as long as the same application context is passed in. All the
 * convenience methods route to sleepDao, and currentUserId resolves which user's rows queries
 * should use. SleepDatabase_Impl creates tables from CREATE through plainOpenDelegate and
 * registers the same TABLES for invalidation tracking and clearing.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import android.content.Context
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import app.database.plainOpenDelegate
import com.fenritia.cloudsleep.utils.UserSession

/** The sleep monitor's database (sleep_monitor.db): sessions, sound events and clips, motion, checkpoints. */
abstract class SleepDatabase : RoomDatabase() {
    abstract fun sleepDao(): SleepMonitorDao

    /**
     * Returns the same object as sleepDao, which in SleepDatabase_Impl is one DAO created once per
     * database.
     */
    fun dao(): SleepMonitorDao = sleepDao()

    /**
     * Both user-id methods call the companion at each use, so the result follows the current
     * sign-in state rather than the state at construction.
     */
    fun defaultUserId(): String = Companion.currentUserId()

    fun currentUserId(): String = Companion.currentUserId()

    /**
     * Suspends, so it must be called from a coroutine; it passes both ids straight to the DAO
     * query.
     */
    suspend fun findSession(sessionId: String, userId: String): SleepSession? = sleepDao().getSession(sessionId, userId)

    companion object {
        // Both fields are read and written only inside the synchronized getInstance.
        private var instance: SleepDatabase? = null
        private var owner: Context? = null

        // The companion object is the lock, so two threads cannot build two databases at the same
        // time.
        @Synchronized
        fun getInstance(context: Context): SleepDatabase {
            val app = context.applicationContext
            // Rebuilds when there is no instance yet or when the application context differs by
            // identity; the earlier instance is then replaced.
            if (instance == null || owner !== app) {
                // Room opens the database file on first use, not inside build().
                instance = Room.databaseBuilder(app, SleepDatabase::class.java, "sleep_monitor.db").build()
                owner = app
            }
            // The !! holds because both branches leave instance set while the lock is held.
            return instance!!
        }

        /** Sessions belong to the signed-in user, or to "guest". */
        fun currentUserId(): String =
            UserSession.currentUserId().takeIf { UserSession.isLoggedIn() && it.isNotBlank() } ?: "guest"
    }
}

/** The name the sleep report gives the sleep database. */
typealias AppDatabase = SleepDatabase

@Suppress("ClassName")
class SleepDatabase_Impl : SleepDatabase() {
    /**
     * Created on the first sleepDao call and reused afterwards, bound to this database.
     */
    private val dao by lazy { SleepMonitorDao_Impl(this) }

    override fun sleepDao(): SleepMonitorDao = dao

    /**
     * plainOpenDelegate receives HASH, CREATE and TABLES, together with a callback that passes its
     * argument to internalInitInvalidationTracker.
     */
    override fun createOpenDelegate(): RoomOpenDelegate =
        plainOpenDelegate(HASH, CREATE, TABLES) { internalInitInvalidationTracker(it) }

    /**
     * The two empty maps mean there are no shadow tables and no views, so only the names in TABLES
     * are tracked.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), *TABLES)

    /**
     * The false flag is Room's has-foreign-keys flag; none of the CREATE statements declares a
     * foreign key.
     */
    override fun clearAllTables() = performClear(false, *TABLES)

    private companion object {
        // HASH is handed to plainOpenDelegate as the schema identity; it is not derived from
        // CREATE, so editing CREATE leaves it unchanged.
        const val HASH = "5e1c2a7f0d9b4c8e8f3a6b1d2c4e7f90"
        // A table added to CREATE must also be listed here, or invalidation tracking and
        // clearAllTables will skip it.
        val TABLES = arrayOf(
            "sleep_monitor_session", "sleep_audio_event", "sleep_audio_clip_skip", "sleep_device_interaction",
            "sleep_motion_epoch", "sleep_remove_operation", "sleep_runtime_checkpoint",
        )
        // Every column is NOT NULL and each table has a single TEXT primary key, so entities must
        // supply every value. IF NOT EXISTS keeps an existing table as it is, even if its columns
        // differ from these.
        val CREATE = listOf(
            "CREATE TABLE IF NOT EXISTS `sleep_monitor_session` (`sessionId` TEXT NOT NULL, `userId` TEXT NOT NULL, `sessionType` TEXT NOT NULL, `status` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `estimatedSleepOnsetTime` INTEGER NOT NULL, `estimatedWakeTime` INTEGER NOT NULL, `deepSleepSec` INTEGER NOT NULL, `coreSleepSec` INTEGER NOT NULL, `remSleepSec` INTEGER NOT NULL, `awakeSec` INTEGER NOT NULL, `sleepScore` INTEGER NOT NULL, `sleepEfficiency` REAL NOT NULL, `audioQualityScore` INTEGER NOT NULL, `stopReason` TEXT NOT NULL, `featureJson` TEXT NOT NULL, `stageEpochJson` TEXT NOT NULL, `stageAlgorithmVersion` INTEGER NOT NULL, `audioClassifierVersion` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))",
            "CREATE TABLE IF NOT EXISTS `sleep_audio_event` (`eventId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `confidence` REAL NOT NULL, `peakDb` REAL NOT NULL, `clipPath` TEXT NOT NULL, `clipStartTime` INTEGER NOT NULL, `clipEndTime` INTEGER NOT NULL, `clipDurationMs` INTEGER NOT NULL, `clipFileSizeBytes` INTEGER NOT NULL, `clipPeakDb` REAL NOT NULL, `uploadStatus` TEXT NOT NULL, `uploadError` TEXT NOT NULL, `removedAt` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `nextRetryAt` INTEGER NOT NULL, `uploadedAt` INTEGER NOT NULL, `fileSha256` TEXT NOT NULL, `objectKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`eventId`))",
            "CREATE TABLE IF NOT EXISTS `sleep_audio_clip_skip` (`skipId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `userId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `eventStartTime` INTEGER NOT NULL, `eventDurationMs` INTEGER NOT NULL, `reasonCode` TEXT NOT NULL, `reasonText` TEXT NOT NULL, `confidence` REAL NOT NULL, `peakDb` REAL NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`skipId`))",
            "CREATE TABLE IF NOT EXISTS `sleep_device_interaction` (`eventId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `userId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `confidence` REAL NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`eventId`))",
            "CREATE TABLE IF NOT EXISTS `sleep_motion_epoch` (`epochId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `activityCount` INTEGER NOT NULL, `meanMagnitudeChange` REAL NOT NULL, `peakMagnitudeChange` REAL NOT NULL, `gyroActivityScore` REAL NOT NULL, `isSignificantMotion` INTEGER NOT NULL, PRIMARY KEY(`epochId`))",
            "CREATE TABLE IF NOT EXISTS `sleep_remove_operation` (`operationId` TEXT NOT NULL, `userId` TEXT NOT NULL, `targetType` TEXT NOT NULL, `targetId` TEXT NOT NULL, `reason` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `syncError` TEXT NOT NULL, PRIMARY KEY(`operationId`))",
            "CREATE TABLE IF NOT EXISTS `sleep_runtime_checkpoint` (`sessionId` TEXT NOT NULL, `userId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))",
        )
    }
}
