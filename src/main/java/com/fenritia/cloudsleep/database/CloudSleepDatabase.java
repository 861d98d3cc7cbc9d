package com.fenritia.cloudsleep.database;

import androidx.room.Database;
import androidx.room.TypeConverters;

import com.tellalor.data.db.BaseDatabase;
import com.fenritia.cloudsleep.database.audio.MixAudio;
import com.fenritia.cloudsleep.database.audio.MixAudioConverters;
import com.fenritia.cloudsleep.database.audio.MixAudioDao;
import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecord;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordDao;
import com.fenritia.cloudsleep.models.MixtureAudioInfo;

import app.media.DimenUtils;

/**
 * Schema version 1 with the schema exported. Changing an entity without raising the version and
 * adding a migration makes an existing database fail to open.
 */
@Database(
        entities = {
                MixAudio.class,
                MixtureAudioInfo.class,
                SoundingTimeRecord.class
        },
        version = 1,
        exportSchema = true
)
@TypeConverters({DimenUtils.class, MixAudioConverters.class})
public abstract class CloudSleepDatabase extends BaseDatabase {
    public abstract MixAudioDao mixtureAudioDao();

    public abstract MixAudioInfoDatabase.MixAudioInfoDao mixtureAudioInfoDao();

    public abstract SoundingTimeRecordDao soundingTimeRecordDao();
}
