package com.fenritia.cloudsleep.main.setting;

import androidx.lifecycle.MutableLiveData;

import com.tellalor.mvp.Destroyable;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel;

import kotlinx.coroutines.Job;
import launcher.CoroutineLauncher;

/**
 * Holds a record model and three untyped LiveData holders. destroy releases none of them.
 */
public final class SettingModel implements Destroyable {
    public final SoundingTimeRecordModel recordModel;
    public final MutableLiveData timesLiveData;
    public final MutableLiveData optionLiveData;
    public final MutableLiveData resultLiveData;

    public SettingModel() {
        this.recordModel = new SoundingTimeRecordModel();
        this.timesLiveData = new MutableLiveData();
        this.optionLiveData = new MutableLiveData();
        this.resultLiveData = new MutableLiveData();
    }

    /** Posts the total listening time, in words, to timesLiveData. */
    public final Job getTotalSoundingTime() {
        return CoroutineLauncher.INSTANCE.launch((scope, continuation) -> new TotalSoundingTimeUpdate(this).update(continuation));
    }

    /** Posts the level name for the total listening time to optionLiveData. */
    public final Job getLevelDescription() {
        return CoroutineLauncher.INSTANCE.launch((scope, continuation) -> new LevelDescriptionUpdate(this).update(continuation));
    }

    /** Posts the level avatar's resource for the total listening time to resultLiveData. */
    public final Job getLevelAvatar() {
        return CoroutineLauncher.INSTANCE.launch((scope, continuation) -> new LevelAvatarUpdate(this).update(continuation));
    }

    @Override
    public final void destroy() {
    }
}
