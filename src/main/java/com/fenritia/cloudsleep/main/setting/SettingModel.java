package com.fenritia.cloudsleep.main.setting;

import androidx.lifecycle.MutableLiveData;

import com.tellalor.mvp.Destroyable;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordModel;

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

    @Override
    public final void destroy() {
    }
}
