/*
 * Declares the Room schema: six entity classes mapped to tables, a shared type converter, and DAO
 * accessors that Room implements in CloudSleepDatabase_Impl. The CREATE statements held here are
 * run both by that class when it builds a fresh database and by ALL_MIGRATIONS when it upgrades an
 * old one, so new and upgraded installs get the same table text. Every statement uses IF NOT
 * EXISTS, so running it against a database that already has the table or index does not fail.
 */
package com.fenritia.cloudsleep.database;

import androidx.room.Database;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;

import com.tellalor.data.db.BaseDatabase;
import com.tellalor.data.db.migrations.DatabaseMigrations;
import com.fenritia.cloudsleep.database.audio.MixAudio;
import com.fenritia.cloudsleep.database.audio.MixAudioCacheDatabase;
import com.fenritia.cloudsleep.database.audio.MixAudioConverters;
import com.fenritia.cloudsleep.database.audio.MixAudioDao;
import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecord;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordDao;
import com.fenritia.cloudsleep.database.user.UserInfoDao;
import com.fenritia.cloudsleep.database.user.UserInfoEntity;
import com.fenritia.cloudsleep.mixsquare.draft.DraftEntity;
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftDao;
import com.fenritia.cloudsleep.models.MixtureAudioInfo;

import java.util.Arrays;

/**
 * Schema version 10 with the schema exported: the three tables of version 1 plus user_info,
 * mix_audio_cache and mix_square_draft, which ALL_MIGRATIONS adds to a version-1 database. Changing an entity without
 * raising the version and adding a migration makes an existing database fail to open.
 */
@Database(
        entities = {
                MixAudio.class,
                MixtureAudioInfo.class,
                SoundingTimeRecord.class,
                UserInfoEntity.class,
                MixAudioCacheDatabase.MixAudioCache.class,
                DraftEntity.class
        },
        version = 10,
        exportSchema = true
)
@TypeConverters({MixAudioConverters.class})
public abstract class CloudSleepDatabase extends BaseDatabase {
    /** The tables added after version 1; CloudSleepDatabase_Impl and the migration create them. */
    static final String CREATE_USER_INFO = "CREATE TABLE IF NOT EXISTS `user_info` (`user_id` TEXT NOT NULL, `user_name` TEXT NOT NULL, `user_phone` TEXT NOT NULL, `user_usage_duration` INTEGER NOT NULL, `user_use_days` INTEGER NOT NULL, `user_level` INTEGER NOT NULL, `user_level_name` TEXT NOT NULL, `gender` INTEGER NOT NULL, `birthday` TEXT NOT NULL, `region` TEXT NOT NULL, `data_synced` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)";
    // Unique on user_id, so the table holds at most one row per user id; a second insert with the
    // same id meets a constraint conflict that is resolved or raised by the DAO's insert strategy.
    static final String CREATE_USER_INFO_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS `index_user_info_user_id` ON `user_info` (`user_id`)";
    // next_cursor is the only nullable column, and no index is declared on owner_user_id.
    static final String CREATE_MIX_AUDIO_CACHE = "CREATE TABLE IF NOT EXISTS `mix_audio_cache` (`owner_user_id` TEXT NOT NULL, `raw_json` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, `next_cursor` TEXT, `has_more` INTEGER NOT NULL, `page_size` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)";

    // Keyed by the pair (scope_id, draft_id), so the same draft_id may appear under two different
    // scopes; source_post_id and managed_cover_path may be NULL.
    static final String CREATE_MIX_SQUARE_DRAFT = "CREATE TABLE IF NOT EXISTS `mix_square_draft` (`scope_id` TEXT NOT NULL, `draft_id` TEXT NOT NULL, `identity_key` TEXT NOT NULL, `source_post_id` TEXT, `payload_json` TEXT NOT NULL, `managed_cover_path` TEXT, `schema_version` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`scope_id`, `draft_id`))";
    // Within one scope an identity_key belongs to one draft only, while different scopes may reuse
    // it: rows (a, k) and (b, k) coexist, but a second (a, k) conflicts.
    static final String CREATE_MIX_SQUARE_DRAFT_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS `index_mix_square_draft_scope_id_identity_key` ON `mix_square_draft` (`scope_id`, `identity_key`)";

    /** Every migration up to the current version, for the callers that open this database. */
    public static final Migration[] ALL_MIGRATIONS = {
            DatabaseMigrations.INSTANCE.createAddTablesMigration(1, 10,
                    Arrays.asList(CREATE_USER_INFO, CREATE_USER_INFO_INDEX, CREATE_MIX_AUDIO_CACHE,
                            CREATE_MIX_SQUARE_DRAFT, CREATE_MIX_SQUARE_DRAFT_INDEX))
    };

    // Room supplies the bodies of these accessors in CloudSleepDatabase_Impl, where each DAO is
    // built on first call and then reused for that database instance.
    public abstract MixAudioDao mixtureAudioDao();

    public abstract MixAudioInfoDatabase.MixAudioInfoDao mixtureAudioInfoDao();

    public abstract SoundingTimeRecordDao soundingTimeRecordDao();

    public abstract UserInfoDao userInfoDao();

    public abstract MixAudioCacheDatabase.MixAudioCacheDao mixAudioCacheDao();

    public abstract MixSquareDraftDao mixSquareDraftDao();
}
