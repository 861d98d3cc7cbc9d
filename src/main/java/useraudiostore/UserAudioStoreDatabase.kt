/*
 * Opens the on-device store of the user's audio as one shared instance built by Room. Its _Impl
 * subclass hands out one DAO of each kind and declares the schema of both tables.
 */
package useraudiostore

import android.content.Context
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import app.database.plainOpenDelegate

/** The user's own audio on this device (user_audio_store.db): the upload outbox and the cached lists. */
abstract class UserAudioStoreDatabase : RoomDatabase() {
    abstract fun uploadTaskDao(): UploadTaskDao

    abstract fun snapshotDao(): UserAudioSnapshotDao

    companion object {
        private var instance: UserAudioStoreDatabase? = null
        private var owner: Context? = null

        /**
         * Synchronized so two threads cannot build two databases; a new build happens only on the
         * first call or when the application context differs.
         */
        @Synchronized
        fun getInstance(context: Context): UserAudioStoreDatabase {
            val app = context.applicationContext
            if (instance == null || owner !== app) {
                instance = Room.databaseBuilder(app, UserAudioStoreDatabase::class.java, "user_audio_store.db").build()
                owner = app
            }
            return instance!!
        }
    }
}

/**
 * Room.databaseBuilder looks up this class by the database class's name plus _Impl in the same
 * package, so the name and the package must both stay as they are.
 */
@Suppress("ClassName")
class UserAudioStoreDatabase_Impl : UserAudioStoreDatabase() {
    /**
     * Lazy, so each DAO is built once per database instance.
     */
    private val uploadTasks by lazy { UploadTaskDao(this) }
    private val snapshots by lazy { UserAudioSnapshotDao(this) }

    override fun uploadTaskDao() = uploadTasks

    override fun snapshotDao() = snapshots

    override fun createOpenDelegate(): RoomOpenDelegate =
        plainOpenDelegate(HASH, CREATE, TABLES) { internalInitInvalidationTracker(it) }

    /**
     * Both tables are tracked, which lets outboxMetaItemsFlow emit again after outbox writes.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap(), *TABLES)

    /**
     * Empties both tables, the same set the tracker watches.
     */
    override fun clearAllTables() = performClear(false, *TABLES)

    private companion object {
        const val HASH = "8c2f4e1a9b7d3c5e6f0a1b2c3d4e5f60"
        val TABLES = arrayOf("user_audio_upload_outbox", "user_audio_snapshot")
        // These column names are the ones that readTask reads by name and the snapshot query reads
        // by position, so a change on one side needs a matching change on the other.
        val CREATE = listOf(
            "CREATE TABLE IF NOT EXISTS `user_audio_upload_outbox` (`outbox_id` TEXT NOT NULL, `owner_user_id` TEXT NOT NULL, `source_uri` TEXT NOT NULL, `persisted_permission_flags` INTEGER NOT NULL, `source_mime_type` TEXT NOT NULL, `source_file_name` TEXT NOT NULL, `source_size_bytes` INTEGER NOT NULL, `duration_ms` INTEGER NOT NULL, `requested_name` TEXT NOT NULL, `idempotency_key` TEXT NOT NULL, `asset_id` TEXT, `asset_version` INTEGER, `upload_protocol` TEXT NOT NULL, `upload_session_id` TEXT, `multipart_upload_id` TEXT, `object_key` TEXT, `session_expires_at` INTEGER, `part_size_bytes` INTEGER NOT NULL, `part_checkpoints_json` TEXT NOT NULL, `uploaded_bytes` INTEGER NOT NULL, `state` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `error_code` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`outbox_id`))",
            "CREATE TABLE IF NOT EXISTS `user_audio_snapshot` (`owner_user_id` TEXT NOT NULL, `raw_json` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`owner_user_id`))",
        )
    }
}
