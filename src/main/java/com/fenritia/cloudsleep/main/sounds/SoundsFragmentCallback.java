package com.fenritia.cloudsleep.main.sounds;

import callbacks.BaseCallback;

/**
 * Holds the SoundsFragment it was created for and adds no behavior itself.
 */
public final class SoundsFragmentCallback extends BaseCallback {
    public final SoundsFragment fragment;

    public SoundsFragmentCallback(SoundsFragment soundsFragment) {
        super();
        this.fragment = soundsFragment;
    }
}
