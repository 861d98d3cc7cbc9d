/*
 * Pairs a CustomAudioSettingView with one AudioMapping in final fields, so both are passed around
 * together as one value.
 */
package com.fenritia.cloudsleep.view.customaudiosettingview;

import com.fenritia.cloudsleep.models.AudioMapping;

public final class AudioMappingBinding {
    public final CustomAudioSettingView view;
    public final AudioMapping mapping;

    public AudioMappingBinding(CustomAudioSettingView customAudioSettingView, AudioMapping audioMapping) {
        this.view = customAudioSettingView;
        this.mapping = audioMapping;
    }
}
